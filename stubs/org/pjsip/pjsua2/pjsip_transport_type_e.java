// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): transport types.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP;

    public int swigValue() {
        return ordinal();
    }
}
