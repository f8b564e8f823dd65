package app.dialer.proxy;

import com.app.homecall.MainActivity;
import com.app.homecall.provisioning.PacketCodec;
import com.app.homecall.provisioning.ProvisioningHelper;

import java.util.Arrays;

/**
 * Asks the balance server for the balance of this client after a call: header type 7 with the
 * client id, polled by a BALANCE TcpRequest.
 */
public class BalanceSender {

    public void sendBalance() {
        byte[] buffer = new byte[64];
        PacketCodec.writeMessageHeader(buffer, 7);
        int length = PacketCodec.writeIntAttribute(1, ProvisioningHelper.clientId, buffer);
        byte[] packet = Arrays.copyOf(buffer, length);
        PacketStore.keep(packet);
        IncomingInfo.cancelled = false;
        String address = MainActivity.prefs.getString("pref_key_balance_server", "");
        new Thread(new TcpRequest(packet, TransportManager.host(address), TransportManager.port(address),
                ConnType.BALANCE, ConnectionKind.NONE)).start();
    }
}
