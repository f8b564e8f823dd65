// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): media stream types.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE,
    PJMEDIA_TYPE_AUDIO;

    public int swigValue() {
        return ordinal();
    }
}
