// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): a presence buddy. Its state changes only
// when SipNetwork.presence reports it.
package org.pjsip.pjsua2;

public class Buddy {
    private volatile boolean created;
    private String uri;
    private boolean subscribed;
    private pjsip_evsub_state subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL;
    private pjsua_buddy_status status = pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN;
    private String statusText = "";

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        if (created) {
            throw new Exception("Buddy already created");
        }
        if (acc == null || cfg == null) {
            throw new Exception("Buddy needs an account and a config");
        }
        synchronized (this) {
            uri = cfg.getUri();
            subscribed = cfg.getSubscribe();
        }
        created = true;
        SipNetwork.addBuddy(this);
    }

    public synchronized BuddyInfo getInfo() throws Exception {
        if (!created) {
            throw new Exception("Buddy not created");
        }
        return new BuddyInfo(uri, subState, new PresenceStatus(status, statusText));
    }

    /**
     * This only records the flag, whereas pjsua2 sends SUBSCRIBE or ends the subscription here. In
     * this stub, the state changes only when presence is called.
     */
    public synchronized void subscribePresence(boolean subscribe) throws Exception {
        if (!created) {
            throw new Exception("Buddy not created");
        }
        subscribed = subscribe;
    }

    public void delete() {
        if (created) {
            created = false;
            SipNetwork.removeBuddy(this);
        }
    }

    synchronized String uri() {
        return uri;
    }

    void presence(boolean online, String text) {
        synchronized (this) {
            subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE;
            status = online ? pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE
                    : pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE;
            statusText = text == null ? "" : text;
        }
        onBuddyState();
    }

    public void onBuddyState() {
    }
}
