// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): logging settings (level and writer).
package org.pjsip.pjsua2;

public class LogConfig {
    private int level = 4;
    private LogWriter writer;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public LogWriter getWriter() {
        return writer;
    }
}
