// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): event subscription states.
package org.pjsip.pjsua2;

public enum pjsip_evsub_state {
    PJSIP_EVSUB_STATE_NULL,
    PJSIP_EVSUB_STATE_ACTIVE,
    PJSIP_EVSUB_STATE_TERMINATED;

    public int swigValue() {
        return ordinal();
    }
}
