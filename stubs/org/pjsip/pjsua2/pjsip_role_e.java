// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): role of this side in a call.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC,
    PJSIP_ROLE_UAS;

    public int swigValue() {
        return ordinal();
    }
}
