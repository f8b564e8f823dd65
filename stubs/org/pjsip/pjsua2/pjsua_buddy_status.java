// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): buddy presence states.
package org.pjsip.pjsua2;

public enum pjsua_buddy_status {
    PJSUA_BUDDY_STATUS_UNKNOWN,
    PJSUA_BUDDY_STATUS_ONLINE,
    PJSUA_BUDDY_STATUS_OFFLINE;

    public int swigValue() {
        return ordinal();
    }
}
