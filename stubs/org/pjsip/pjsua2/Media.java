// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): base of media ports in the conference bridge.
package org.pjsip.pjsua2;

public class Media {
}
