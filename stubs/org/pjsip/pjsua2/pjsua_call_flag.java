// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): flags of a call setting, as bits.
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1);

    private final int value;

    pjsua_call_flag(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
