/*
 * Robolectric tests of the SIP flow in a launched MainActivity. Setup stores a provisioning reply
 * and SIP user 1001, builds the activity and waits for provisioning. Each test then drives the
 * pjsua2 stubs or static flags and checks the menu status, the saved account and buddy, the log
 * queue, the call-log table, the toast and the flags.
 */
package com.app.homecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.SipNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.dialer.proxy.IncomingInfo;
import app.dialer.proxy.LogQueue;
import app.dialer.proxy.TransportManager;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
    MainActivity activity;

    @Before
    public void startRegistered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverConfigJson", "{\"Success\":\"0\"}").putString("pref_key_sip_user", "1001").commit();
        // Cleared before the activity is built, so setup does not pick up a service instance kept
        // in this static field.
        SipService.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By the time this returns, the account for user 1001 is expected to be registered, as the
        // first test asserts straight away.
        ProvisioningTest.awaitToast();
    }

    void idle() {
        // Runs the tasks queued on the main looper. The status title and the toast are checked
        // only after this, since they arrive as posted messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationResultReachesTheMenuStatus() {
        assertEquals("Registered", MainActivity.statusItem.getTitle().toString());
        // An empty user is expected to leave the id URI without a user part. The stub Account
        // rejects that with 401 Unauthorized, and that reason appears in the expected title.
        MainActivity.prefs.edit().putString("pref_key_sip_user", "").commit();
        MainActivity.registerSipAccount();
        idle();
        assertEquals("Registration failed: Unauthorized", MainActivity.statusItem.getTitle().toString());
    }

    @Test
    public void accountAndBuddySurviveSaveAndLoadAndReportPresence() throws Exception {
        BuddyConfig buddy = new BuddyConfig();
        buddy.setUri("sip:1005@127.0.0.1");
        SipService.instance.storage.buddyConfigs.add(buddy);
        // Registering twice checks that re-registration leaves no second live buddy, which would
        // log the presence line twice.
        MainActivity.registerSipAccount();
        MainActivity.registerSipAccount();

        SipService loaded = new SipService(activity);
        assertEquals("sip:1001@127.0.0.1:5060", loaded.storage.accountConfig.getIdUri());
        assertEquals("sip:1005@127.0.0.1", loaded.storage.buddyConfigs.get(0).getUri());

        // Emptied so the count below covers only this presence report.
        LogQueue.queue.clear();
        SipNetwork.presence("sip:1005@127.0.0.1", true, "");
        assertEquals("reported once after a re-registration", 1,
                Collections.frequency(LogQueue.queue, "Buddy sip:1005@127.0.0.1: Online"));
    }

    @Test
    public void logMarkersHaveTheirEffects() {
        FakeContacts.install();
        SipNetwork.missCall("1003");
        Cursor row = new DatabaseHelper(activity).getReadableDatabase()
                .rawQuery("SELECT number, call_type FROM call_logs", null);
        assertTrue(row.moveToFirst());
        assertEquals("1003", row.getString(0));
        assertEquals(2, row.getInt(1));

        CallActivity.callEnded = true;
        MainActivity.callBlocked = false;
        SipService.endpoint.utilLogWrite(3, "pjsua", "STATUS_CALL_LIMIT_REACHED");
        idle();
        assertTrue(MainActivity.callBlocked);
        assertEquals("Call limit reached", ShadowToast.getTextOfLatestToast());

        int tunnels = SettingsTunnel.tunnelsCreated;
        // The user is changed first, so the account set up again after this marker carries 1009,
        // as the last assertion checks.
        MainActivity.prefs.edit().putString("pref_key_sip_user", "1009").commit();
        SipService.endpoint.utilLogWrite(3, "pjsua", "Signal not created");
        assertTrue(IncomingInfo.stopped);
        assertNull(TransportManager.currentTask);
        assertEquals(tunnels + 1, SettingsTunnel.tunnelsCreated);
        assertEquals("sip:1009@127.0.0.1:5060", SipService.instance.storage.accountConfig.getIdUri());

        // Audio is marked ready and no call is incoming; the marker is expected to clear the flag
        // in that state.
        MainActivity.audioReady = true;
        IncomingInfo.isIncomingCall = false;
        SipService.endpoint.utilLogWrite(3, "pjsua", "Audio channel update");
        assertFalse(MainActivity.audioReady);
    }
}
