package app.dialer.proxy;

import android.content.SharedPreferences;
import android.os.Message;

import com.app.homecall.MainActivity;
import com.app.homecall.ProvisioningRunner;
import com.app.homecall.provisioning.ProvisioningHelper;
import com.app.homecall.tunnel.ControlType;

import java.net.InetAddress;

import lib.base.util.Logger;

/**
 * Sends a provisioning packet and, when a connector fails, walks the fallback routes: each route
 * creates its connector with the kind of the next route, so the chain visits DNS_EX,
 * HARD_CODED_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, FREE_LIST and PROV_PROXY_EX once and
 * ends with message 14. Addresses are host:port and come from the settings.
 */
public class TransportManager {
    public static TransportManager currentTask;
    public static volatile boolean needsRestart = false;
    public static volatile boolean permissionDenied = false;
    public static volatile boolean fromFile = false;
    public static volatile int helloFlag = 0;
    public static volatile int balanceState = 0;
    public static String errorMessage = "";
    /** The address the last provisioning connector was sent to. */
    static String lastAddress;
    /** Position in the hard-coded or file address list. */
    static int listIndex;

    /**
     * Starts provisioning with the control packet: first to the first provisioning server.
     */
    public void start(byte[] packet) {
        currentTask = this;
        IncomingInfo.stopped = false;
        permissionDenied = false;
        listIndex = 1;
        fromFile = new FileStore(MainActivity.appContext).fileExists("appfile.txt");
        PacketStore.keep(packet);
        send(packet, addresses("pref_key_prov_servers")[0], ConnectionKind.DNS_EX);
    }

    public void stop(TransportManager task) {
        IncomingInfo.stopped = true;
        if (currentTask == task)
            currentTask = null;
    }

    /** The provisioning domain resolved by the system's DNS. */
    public void sendViaDns(byte[] packet) {
        String first = addresses("pref_key_prov_servers")[0];
        try {
            String ip = InetAddress.getByName(host(first)).getHostAddress();
            send(packet, ip + ":" + port(first), ConnectionKind.HARD_CODED_EX);
        } catch (Exception e) {
            Logger.logError("DNS failed for " + first);
            next(packet, ConnectionKind.HARD_CODED_EX, host(first));
        }
    }

    /** The rest of the provisioning server list, one address after another. */
    public void sendViaHardCoded(byte[] packet) {
        walk(packet, addresses("pref_key_prov_servers"));
    }

    /** The addresses saved in the app file (the last one that answered), one after another. */
    public void sendViaFileAddress(byte[] packet) {
        String saved = new FileStore(MainActivity.appContext).readFile().trim();
        walk(packet, ("-\n" + saved).split("\\s+"));
    }

    void walk(byte[] packet, String[] list) {
        int i = listIndex++;
        if (i >= list.length) {
            next(packet, ConnectionKind.GOOGLE_DNS_EX, host(list[0]));
            return;
        }
        send(packet, list[i], i + 1 < list.length ? ConnectionKind.HARD_CODED_EX : ConnectionKind.GOOGLE_DNS_EX);
    }

    /**
     * Runs one provisioning connector on its own thread, over TCP or, when the settings choose
     * it, HTTP (encoded when the settings say so).
     */
    public static void send(byte[] packet, String address, ConnectionKind kind) {
        lastAddress = address;
        SharedPreferences prefs = MainActivity.prefs;
        Runnable connector;
        if (prefs.getBoolean("pref_key_http", false)) {
            HostConnector http = new HostConnector(packet, host(address), port(address), ConnType.PROV, kind);
            http.setEncodeMode(prefs.getBoolean("pref_key_encoded", false) ? 1 : 0);
            connector = http;
        } else {
            connector = new TcpRequest(packet, host(address), port(address), ConnType.PROV, kind);
        }
        new Thread(connector).start();
    }

    /**
     * Goes straight to the route that a failed connector of this kind would take, for a route
     * that has no address to try.
     */
    public static void next(byte[] packet, ConnectionKind kind, String host) {
        TransportManager manager = new TransportManager();
        switch (kind) {
            case HARD_CODED_EX:
                if (fromFile) manager.sendViaFileAddress(packet);
                else manager.sendViaHardCoded(packet);
                break;
            case GOOGLE_DNS_EX:
                DnsResolver2.sendViaGoogleDns(packet, host);
                break;
            case NEW_DOMAIN_EX:
                DnsResolver2.sendViaNewDomain(packet, host);
                break;
            case SAVED_DNS_EX:
                ProvisioningRunner.sendSavedDnsProbes(packet, host);
                break;
            case FREE_LIST:
                ProvisioningRunner.sendFreeListRequest(packet);
                break;
            default:
                Message.obtain(MainActivity.handler, 14).sendToTarget();
        }
    }

    /**
     * After a successful reply: the address that answered is saved for the file route and, over
     * HTTP, the settings update is sent without waiting for a reply.
     */
    static void provisioned() {
        if (lastAddress != null)
            new FileStore(MainActivity.appContext).writeFile(lastAddress);
        if (MainActivity.prefs.getBoolean("pref_key_http", false)) {
            byte[] update = ProvisioningHelper.buildControlPacket(MainActivity.appContext,
                    ControlType.SETTINGS_UPDATE, null, null, null, 0, null, null);
            HttpSender sender = new HttpSender(update, host(lastAddress), port(lastAddress), ConnType.PROV);
            sender.setMode(MainActivity.prefs.getBoolean("pref_key_encoded", false) ? 1 : 0);
            sender.send();
        }
    }

    public static String[] addresses(String key) {
        return MainActivity.prefs.getString(key, "").trim().split("\\s*,\\s*");
    }

    public static String host(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    public static int port(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1).trim());
    }
}
