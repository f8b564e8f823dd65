/*
 * Extends the pjsua2 Account to hand account events to SipService.instance. An incoming call is
 * wrapped in an ActiveCall and passed to onCallAdded. Registration changes pass their code, reason
 * and expiration to onRegistrationChanged. Incoming instant messages are only written to the root
 * logger.
 */
package com.app.homecall;

import java.util.ArrayList;

import util.logging.Logger;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/** Derived Account class for attaching to our app specific data */
class SipAccount extends Account {
    /**
     * Filled by callers; nothing in this class adds to it.
     */
    public ArrayList<BuddyContact> buddies = new ArrayList<BuddyContact>();
    public AccountConfig accountConfig;

    SipAccount(AccountConfig config) {
        super();
        accountConfig = config;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        Logger.root.log("======== Incoming call ======== ");
        // The call id from the event ties this wrapper to the native incoming call.
        ActiveCall call = new ActiveCall(this, prm.getCallId());

        SipService.instance.onCallAdded(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        Logger.root.log("======== Incoming pager ======== ");
        Logger.root.log("From \t\t: " + prm.getFromUri());
        Logger.root.log("To\t\t\t: " + prm.getToUri());
        Logger.root.log("Contact\t\t: " + prm.getContactUri());
        Logger.root.log("Mimetype\t: " + prm.getContentType());
        Logger.root.log("Body\t\t: " + prm.getMsgBody());

    }

    @Override
    public void onRegState(OnRegStateParam prm) {

        SipService.instance.onRegistrationChanged(prm.getCode(), prm.getReason(), prm.getExpiration());

    }

}
