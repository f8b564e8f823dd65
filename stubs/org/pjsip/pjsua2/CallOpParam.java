// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    pjsip_status_code statusCode;

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }
}
