// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): account registration settings.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }
}
