/*
 * Wraps a pjsua2 Buddy so its presence can be turned into a short status string, and forwards each
 * presence change to SipService.instance.
 */
package com.app.homecall;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

/** Derived Buddy class for attaching to our application specific data */
class BuddyContact extends Buddy {
    /**
     * Set by callers; the constructor leaves it null.
     */
    public BuddyConfig config;

    BuddyContact() {
        super();
    }

    String describeStatus() {
        String status;

        BuddyInfo bi;

        try {
            bi = getInfo();
        } catch (Exception e) {
            // Returns "?" when the info can't be read. It returns an empty string until the
            // subscription is active; otherwise it returns text based on presence.
            return "?";
        }

        if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
            pjsua_buddy_status buddyStatus = bi.getPresStatus().getStatus();
            PresenceStatus presStatus = bi.getPresStatus();
            if (buddyStatus == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                status = presStatus.getStatusText();
                // An online buddy with no status text reads as "Online".
                if (status == null || status.length() == 0)
                    status = "Online";
            } else if (presStatus.getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                status = "Offline";
            } else {
                // Any presence other than online or offline ends up here.
                status = "Unknown";
            }
        } else {
            status = "";
        }

        return status;
    }

    @Override
    public void onBuddyState() {
        SipService.instance.onBuddyChanged(this);
    }
}
