package com.app.homecall;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.dialer.proxy.IncomingInfo;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import util.logging.Logger;

/**
 * The SIP side: owns the pjsua2 endpoint, registers the account kept in AccountStorage (saved to
 * a document in the app's files), and passes account, buddy and call events to the screens.
 */
class SipService implements SipEventListener {
    static SipService instance;
    static Endpoint endpoint;
    final AccountStorage storage = new AccountStorage();
    final String storageFile;

    SipService(Context context) throws Exception {
        endpoint = new Endpoint();
        endpoint.libCreate();
        EpConfig config = new EpConfig();
        config.getLogConfig().setLevel(4);
        config.getLogConfig().setWriter(new SipLogWriter());
        endpoint.libInit(config);
        endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
        endpoint.libStart();
        storageFile = context.getFilesDir() + "/account.json";
        try {
            JsonDocument document = new JsonDocument();
            document.loadFile(storageFile);
            storage.load(document.getRootContainer());
        } catch (Exception e) {
            Logger.root.log("No saved account");
        }
    }

    void save() {
        try {
            JsonDocument document = new JsonDocument();
            storage.save(document.getRootContainer());
            document.saveFile(storageFile);
        } catch (Exception e) {
            Logger.root.logError(e);
        }
    }

    /**
     * Registers sip:user@host:port from the settings, with the saved buddies, and saves the
     * account.
     */
    void register(String user, String password, String host, String port) {
        AccountConfig config = storage.accountConfig;
        config.setIdUri("sip:" + user + "@" + host + ":" + port);
        config.getRegConfig().setRegistrarUri("sip:" + host + ":" + port);
        config.getSipConfig().getAuthCreds().clear();
        config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", user, 0, password));
        try {
            if (MainActivity.sipAccount != null) {
                for (BuddyContact buddy : MainActivity.sipAccount.buddies)
                    buddy.delete();
                MainActivity.sipAccount.delete();
            }
            MainActivity.sipAccount = new SipAccount(config);
            MainActivity.sipAccount.create(config);
            for (BuddyConfig buddyConfig : storage.buddyConfigs) {
                BuddyContact buddy = new BuddyContact();
                buddy.config = buddyConfig;
                buddy.create(MainActivity.sipAccount, buddyConfig);
                MainActivity.sipAccount.buddies.add(buddy);
            }
        } catch (Exception e) {
            Logger.root.logError(e);
        }
        save();
    }

    @Override
    public void onRegistrationChanged(pjsip_status_code status_code, String statusText, int expires) {
        MainActivity.status = status_code == pjsip_status_code.PJSIP_SC_OK
                ? (expires > 0 ? "Registered" : "Unregistered") : "Registration failed: " + statusText;
        MainActivity.handler.post(MainActivity::updateMenuStatus);
    }

    @Override
    public void onBuddyChanged(BuddyContact contact) {
        Logger.root.log("Buddy " + contact.config.getUri() + ": " + contact.describeStatus());
    }

    @Override
    public void onCallAdded(ActiveCall call) {
        MainActivity.activeCall = call;
        MainActivity.callActive = true;
        IncomingInfo.isIncomingCall = true;
        IncomingInfo.incomingPending = true;
        Intent intent = new Intent(MainActivity.appContext, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.appContext.startActivity(intent);
    }

    /**
     * Posts the call's state to the call screen as message 2, runs the ringback while an outgoing
     * call rings, and keeps the connect duration when the call ends.
     */
    @Override
    public void onCallUpdated(ActiveCall call) {
        CallInfo info;
        try {
            info = call.getInfo();
        } catch (Exception e) {
            return;
        }
        if (info == null)
            return;
        if (CallActivity.activeHandler != null)
            Message.obtain(CallActivity.activeHandler, 2, info).sendToTarget();
        pjsip_inv_state state = info.getState();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY && info.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
            MainActivity.callActive = true;
            if (!MainActivity.ringbackActive) {
                MainActivity.ringbackActive = true;
                new Thread(new RingbackTonePlayer()).start();
            }
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            MainActivity.ringbackActive = false;
            MainActivity.audioReady = true;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            MainActivity.ringbackActive = false;
            MainActivity.callDuration = info.getConnectDuration();
            IncomingInfo.isIncomingCall = false;
        }
    }
}
