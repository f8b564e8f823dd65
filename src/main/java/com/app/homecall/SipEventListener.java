/*
 * Declares the callbacks for registration results, buddy presence changes, new calls and call
 * state changes.
 */
package com.app.homecall;

import org.pjsip.pjsua2.pjsip_status_code;

interface SipEventListener {
    void onRegistrationChanged(pjsip_status_code status_code, String statusText, int expires);

    void onBuddyChanged(BuddyContact contact);

    void onCallAdded(ActiveCall call);

    void onCallUpdated(ActiveCall call);

}
