package com.app.homecall;

import app.dialer.proxy.ConnectionKind;
import app.dialer.proxy.TransportManager;

/**
 * The last provisioning routes: the address an earlier DNS-server lookup saved, then the
 * provisioning proxy, whose failure ends the chain.
 */
public class ProvisioningRunner {

    public static void sendSavedDnsProbes(byte[] packet, String host) {
        String saved = MainActivity.prefs.getString("saved_dns", "");
        if (saved.isEmpty())
            TransportManager.next(packet, ConnectionKind.FREE_LIST, host);
        else
            TransportManager.send(packet, saved, ConnectionKind.FREE_LIST);
    }

    public static void sendFreeListRequest(byte[] packet) {
        TransportManager.send(packet, MainActivity.prefs.getString("pref_key_prov_proxy", ""), ConnectionKind.PROV_PROXY_EX);
    }
}
