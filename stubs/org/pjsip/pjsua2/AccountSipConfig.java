// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): account SIP settings (credentials).
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
