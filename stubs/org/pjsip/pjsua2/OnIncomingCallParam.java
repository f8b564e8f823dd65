// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): announces an incoming call by id.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
