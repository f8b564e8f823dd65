// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): argument of the matching Call callback (no fields used).
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
