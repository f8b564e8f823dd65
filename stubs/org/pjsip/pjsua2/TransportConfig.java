// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): settings for a SIP transport.
package org.pjsip.pjsua2;

public class TransportConfig {
    int port;

    public void setPort(int port) {
        this.port = port;
    }
}
