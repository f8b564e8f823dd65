// Stand-in for SettingsTunnel, the SIP stack maker's tunnel class shipped inside the pjsua2 library
// (org.pjsip.pjsua2): ringback state, signalling-tunnel re-creation and the last missed caller.
package org.pjsip.pjsua2;

public class SettingsTunnel {
    public static int tunnelsCreated;

    /** 1 while the current outgoing call rings at the remote end (CALLING or EARLY), else 0. */
    public static int playRBT() {
        Call call = SipNetwork.currentCall();
        if (call == null || call.role() != pjsip_role_e.PJSIP_ROLE_UAC) {
            return 0;
        }
        pjsip_inv_state s = call.state();
        return (s == pjsip_inv_state.PJSIP_INV_STATE_CALLING || s == pjsip_inv_state.PJSIP_INV_STATE_EARLY) ? 1 : 0;
    }

    public static void createSignalTunnelAgain() {
        synchronized (SettingsTunnel.class) {
            tunnelsCreated++;
        }
        Endpoint.log("tunnel", "Signal tunnel created");
    }

    public static String getUserName() {
        return SipNetwork.missedNumber();
    }
}
