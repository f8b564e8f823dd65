package app.dialer.proxy;

import android.os.Message;

import com.app.homecall.MainActivity;
import com.app.homecall.provisioning.PacketCodec;
import com.app.homecall.provisioning.ProvisioningHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lib.base.util.Logger;

/**
 * Takes the replies the connectors read: provisioning replies go to ProvisioningHelper and their
 * result to MainActivity as message 1 (arg1 0 = provisioned); balance replies become
 * MainActivity.balance.
 */
public class IncomingInfo {
    /** Set when the app stops the transport: provisioning replies are then dropped. */
    public static volatile boolean stopped = false;
    /** Set when the app cancels balance polling. */
    public static volatile boolean cancelled = false;
    public static boolean balProxyFlag = false;
    public static boolean balSipFlag = false;
    public static volatile boolean isIncomingCall = false;
    public static volatile boolean incomingPending = false;
    public String info;

    public void processPacket(byte[] buffer, int length, boolean viaProxy) {
        int result = ProvisioningHelper.handleProvisioningResponse(MainActivity.appContext,
                Arrays.copyOf(buffer, length));
        Logger.log("Provisioning result " + result + (viaProxy ? " (proxy route)" : ""));
        if (result == 0)
            TransportManager.provisioned();
        Message.obtain(MainActivity.handler, 1, result, 0).sendToTarget();
    }

    /**
     * A balance reply is header type 8 with the balance text in attribute 3.
     */
    public void processBalanceInformation(byte[] buffer, int length) {
        if (length < 4 || PacketCodec.readUint16(buffer, 0) != 8) {
            Logger.log("No balance in reply");
            return;
        }
        int end = Math.min(length, PacketCodec.readUint16(buffer, 2));
        for (int offset = 4; offset + 4 <= end; ) {
            int type = PacketCodec.readUint16(buffer, offset);
            int valueLength = PacketCodec.readUint16(buffer, offset + 2);
            offset += 4;
            if (type == 3) {
                MainActivity.balance = new String(buffer, offset, valueLength, StandardCharsets.UTF_8);
                MainActivity.handler.post(MainActivity::updateMenuStatus);
                return;
            }
            offset += valueLength;
        }
    }
}
