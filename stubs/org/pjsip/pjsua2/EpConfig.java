// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): endpoint settings passed to libInit.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
