// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): a SIP account. Registration succeeds when
// the id URI has a user part (sip:user@host); the result is reported through onRegState.
package org.pjsip.pjsua2;

public class Account {
    private AccountConfig config;
    private volatile boolean created;
    private volatile boolean registered;

    public void create(AccountConfig cfg) throws Exception {
        if (created) {
            throw new Exception("Account already created");
        }
        if (cfg == null) {
            throw new Exception("No account config");
        }
        config = cfg;
        created = true;
        SipNetwork.addAccount(this);
        register();
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!created) {
            throw new Exception("Account not created");
        }
        if (renew) {
            register();
        } else {
            registered = false;
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 0));
        }
    }

    private void register() {
        // Here success depends only on a non-empty user part, and onRegState fires synchronously
        // inside create. pjsua2 instead sends REGISTER and reports the registrar's reply later.
        boolean ok = SipNetwork.userPart(config.getIdUri()).length() > 0;
        registered = ok;
        if (ok) {
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", 300));
        } else {
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_UNAUTHORIZED, "Unauthorized", 0));
        }
    }

    public void delete() {
        if (created) {
            created = false;
            registered = false;
            SipNetwork.removeAccount(this);
        }
    }

    boolean isRegistered() {
        return created && registered;
    }

    String registrarUri() {
        return config == null ? null : config.getRegConfig().getRegistrarUri();
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }
}
