// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): call media states.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE,
    PJSUA_CALL_MEDIA_ACTIVE,
    PJSUA_CALL_MEDIA_LOCAL_HOLD,
    PJSUA_CALL_MEDIA_REMOTE_HOLD;

    public int swigValue() {
        return ordinal();
    }
}
