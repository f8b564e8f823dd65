// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): snapshot of a call's state.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, pjsip_role_e role, String remoteUri, TimeVal connectDuration,
             CallMediaInfoVector media) {
        this.state = state;
        this.role = role;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return "DISCONNCTD";
        }
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
