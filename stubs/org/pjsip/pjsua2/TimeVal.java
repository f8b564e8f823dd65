// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): a duration in seconds and milliseconds.
package org.pjsip.pjsua2;

public class TimeVal {
    private final long millis;

    public TimeVal() {
        this(0);
    }

    TimeVal(long millis) {
        this.millis = Math.max(0, millis);
    }

    public int getSec() {
        return (int) (millis / 1000);
    }

    public int getMsec() {
        return (int) (millis % 1000);
    }
}
