/*
 * Drives call flows end to end in Robolectric against a local ProvisioningServer. Each test starts
 * from a provisioned, registered MainActivity, places or receives a call through the SipNetwork
 * stubs and walks the CallActivity screen. It then checks the static call state, the ringer mode,
 * the balance and the rows written to call_logs. The started CallActivity intent is not launched
 * on its own, so callScreen builds it by hand after wiring the notification service binding it
 * needs. Work finished on background threads reaches the UI only when the main looper is drained,
 * which is why the waits interleave sleeps with idle().
 */
package com.app.homecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.app.homecall.provisioning.ProvisioningHelper;
import com.app.homecall.utils.WakeNotificationService;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipNetwork;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.dialer.proxy.IncomingInfo;
import app.dialer.proxy.TransportManager;
import server.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    Application app;
    MainActivity main;
    ProvisioningServer server;

    /** A start with a saved config: it registers and provisions with the server. */
    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PIN "1234" matches the one saved below, and start(0) takes a free port and returns it.
        // The balance map knows only client 42, so a fetched "12.50" also shows the client id came
        // from provisioning.
        server = new ProvisioningServer("1234", 42, Map.of(42, "12.50"));
        String address = "127.0.0.1:" + server.start(0);
        // The saved serverConfigJson makes this a start with a saved config; the provisioning and
        // balance addresses both point at the same local server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverConfigJson", "{\"Success\":\"0\"}")
                .putString("pref_key_sip_user", "1001").putString("pref_key_pin", "1234")
                .putString("pref_key_prov_servers", address).putString("pref_key_balance_server", address).commit();
        // These statics outlive a single test, so each is cleared before MainActivity starts and
        // reads them.
        SipService.instance = null;
        MainActivity.activeCall = null;
        MainActivity.callBlocked = false;
        MainActivity.ringbackActive = false;
        MainActivity.balance = null;
        CallActivity.activeHandler = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until provisioning ends; any other toast fails the setup, so no test runs
        // unprovisioned.
        assertEquals("Provisioned", ProvisioningTest.awaitToast());
    }

    @After
    public void cleanUp() {
        // Runs after every test, pass or fail: a call left open is deleted and the server's port
        // is released, so the next setup can start its own.
        IncomingInfo.cancelled = true;
        MainActivity.ringbackActive = false;
        if (MainActivity.activeCall != null)
            MainActivity.activeCall.delete();
        server.stop();
    }

    /**
     * Runs every main-looper task already due without moving the clock, unlike idleFor, which also
     * fires delayed ones.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls in real time: each 100 ms round drains the main looper so results posted from
     * background threads are handled. A timeout returns quietly, so each caller asserts
     * afterwards; a 3000 ms wait makes at most about 30 rounds.
     */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle();
        }
    }

    /**
     * Clicks each digit key, then the floating call button; press() with no keys only clicks the
     * call button.
     */
    void press(int... keys) {
        for (int key : keys)
            main.findViewById(key).performClick();
        main.findViewById(R.id.dialpad_floating_action_button).performClick();
        idle();
    }

    String digits() {
        return ((TextView) main.findViewById(R.id.digits)).getText().toString();
    }

    /**
     * Wires the bind that CallActivity makes to the notification service by registering the
     * service's own binder for that component, and calling onBind here posts the ongoing
     * notification too. Only then is the screen built from the started intent.
     */
    CallActivity callScreen(Intent intent) {
        assertNotNull(intent);
        WakeNotificationService service = Robolectric.setupService(WakeNotificationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WakeNotificationService.class), service.onBind(intent));
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    static String status(CallActivity screen) {
        return ((TextView) screen.findViewById(R.id.call_status)).getText().toString();
    }

    /**
     * Columns come back as 0 number, 1 call_type, 2 duration, in insertion order.
     */
    Cursor logRows() {
        return new DatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT number, call_type, duration FROM call_logs ORDER BY _id", null);
    }

    @Test
    public void typedDigitsPlaceTheCallAndOpenTheCallScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only digit keys are clicked, with no call button, so the call must come from the Enter
        // key on the digits field.
        for (int key : new int[]{R.id.one, R.id.zero, R.id.zero, R.id.two})
            main.findViewById(key).performClick();
        View digits = main.findViewById(R.id.digits);
        // Both key-down and key-up are sent, so a handler reacting to each would start the call
        // screen twice and fail the last assertion.
        digits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        digits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> MainActivity.activeCall != null, 3000);
        assertNotNull(MainActivity.activeCall);
        assertTrue(MainActivity.activeCall.getInfo().getRemoteUri().startsWith("sip:1002@"));
        assertEquals("1002", shadowOf(main).getNextStartedActivity().getStringExtra("number"));
        assertNull("one Enter press places one call", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void callScreenFollowsTheCallLogsItAndFetchesTheBalance() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        press(R.id.five, R.id.five, R.id.five);
        waitFor(() -> MainActivity.activeCall != null, 3000);
        CallActivity screen = callScreen(shadowOf(main).getNextStartedActivity());
        assertEquals("PROGRESS...", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adView1).getVisibility());

        // Five seconds of ringing pass before the answer, so a duration counted from the dial
        // would start 5000 ms earlier than connectedAt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // ringing time is not call time
        SipNetwork.answer();
        idle();
        assertEquals("CONNECTED", status(screen));
        Chronometer duration = screen.findViewById(R.id.call_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        // Read right after the answer; with the paused clock it is the moment the call connected.
        long connectedAt = SystemClock.elapsedRealtime();
        long countedFrom = duration.getBase();
        // Three seconds of talk; the chronometer text is taken now and must equal the duration
        // logged at hangup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String shown = duration.getText().toString();
        // The ringer stays silenced while the call is connected.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        screen.findViewById(R.id.hold).performClick();
        assertFalse("a held call has no audio", SipNetwork.audioFlows());
        screen.findViewById(R.id.hold).performClick();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE,
                MainActivity.activeCall.getInfo().getMedia().get(0).getStatus());
        assertTrue("the released hold connects the audio again", SipNetwork.audioFlows());

        screen.findViewById(R.id.call_hangup).performClick();
        idle();
        assertEquals("the ringer is back after the hangup", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(screen.isFinishing());
        assertTrue("the interstitial follows the call", ShadowToast.showedToast("Ad"));
        assertNull(MainActivity.activeCall);
        // A single row holds the number dialed, call_type 0 for this outgoing call, and the
        // duration text shown at hangup.
        Cursor row = logRows();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("555", row.getString(0));
        assertEquals(0, row.getInt(1));
        assertEquals(shown, row.getString(2));

        // The balance is fetched after the call ends; 12.50 is the value the server holds for
        // client 42.
        waitFor(() -> "12.50".equals(MainActivity.balance), 6000);
        assertEquals("12.50", MainActivity.balance);
        assertEquals("the duration counts from the answer", connectedAt, countedFrom);

        // A second call shows the ringer is restored on every hangup, not just the first.
        press(R.id.five);
        waitFor(() -> MainActivity.activeCall != null, 3000);
        screen = callScreen(shadowOf(main).getNextStartedActivity());
        SipNetwork.answer();
        idle();
        screen.findViewById(R.id.call_hangup).performClick();
        idle();
        assertEquals("a second call restores it too", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aRestartProvisionsByTheSavedAddressAndTheBalanceNamesItsClient() throws Exception {
        // A new process on the same app data, over HTTP; the first address no longer answers, so
        // the address that answered the first start is taken.
        SipService.instance = null;
        // Cleared as a fresh process would have them, while preferences and files stay. With
        // clientId back at 0, the 12.50 balance below is only reached if provisioning sets client
        // 42 again.
        TransportManager.currentTask = null;
        ProvisioningHelper.clientId = 0;
        // Port 1 on localhost has nothing listening, so the configured server fails and the
        // address saved by the first start must be used.
        MainActivity.prefs.edit().putString("pref_key_prov_servers", "127.0.0.1:1").putBoolean("pref_key_http", true).commit();
        ShadowToast.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Provisioned", ProvisioningTest.awaitToast());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        press(R.id.five);
        waitFor(() -> MainActivity.activeCall != null, 3000);
        CallActivity screen = callScreen(shadowOf(main).getNextStartedActivity());
        SipNetwork.answer();
        idle();
        screen.findViewById(R.id.call_hangup).performClick();
        waitFor(() -> "12.50".equals(MainActivity.balance), 6000);
        assertEquals("12.50", MainActivity.balance);
    }

    @Test
    public void incomingCallsAnsweredAndDeclinedAreLoggedByType() throws Exception {
        // With no Bluetooth adapter, the Bluetooth button pressed below must leave the incoming
        // state shown.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Ann is listed for 1002, but READ_CONTACTS is never granted, so the name shown is the
        // number and the provider must not be queried.
        FakeContacts.install(new String[]{"Ann", "1002"});
        // Registers the default ringtone with the media player shadow so the ringtone can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        SipNetwork.callIn("1002");
        CallActivity screen = callScreen(shadowOf(app).getNextStartedActivity());
        screen.findViewById(R.id.bluetooth).performClick();
        assertEquals("Incoming call..", status(screen));
        assertEquals("1002", ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
        MediaPlayer ringing = screen.ringtonePlayer;
        assertTrue(ringing.isPlaying());
        // Sends the call info to the call screen's handler once more with what 2; the ringtone
        // player must stay the same object rather than be replaced by a second one.
        Message.obtain(CallActivity.activeHandler, 2, MainActivity.activeCall.getInfo()).sendToTarget();
        idle();
        assertSame("a repeated state update keeps the one ringtone", ringing, screen.ringtonePlayer);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_incoming_layout).getVisibility());
        screen.findViewById(R.id.call_incoming_receive).performClick();
        idle();
        assertEquals("CONNECTED", status(screen));
        SipNetwork.hangup();
        idle();
        assertEquals("Call disconnected", status(screen));
        // The screen finishes within one second after the disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());

        // A second incoming call is declined from the ringing screen.
        SipNetwork.callIn("1003");
        screen = callScreen(shadowOf(app).getNextStartedActivity());
        screen.findViewById(R.id.call_incoming_hangup).performClick();
        idle();
        assertTrue(screen.isFinishing());

        Cursor rows = logRows();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("1002", rows.getString(0));
        // The answered call is logged with type 1, the declined one below with type 3.
        assertEquals(1, rows.getInt(1));
        rows.moveToNext();
        assertEquals("1003", rows.getString(0));
        assertEquals(3, rows.getInt(1));
        assertFalse("no contacts lookup without the permission", FakeContacts.deniedQuery);
    }

    @Test
    public void recordAudioAnswerDecidesWhetherTheCallIsPlaced() throws Exception {
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        press(R.id.seven, R.id.seven);
        // The first press without RECORD_AUDIO asks for it with request code 7 and holds the call
        // until the answer.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(7, audio, new int[]{PackageManager.PERMISSION_DENIED});
        // A one-second wait that must end with no call.
        waitFor(() -> MainActivity.activeCall != null, 1000);
        assertNull(MainActivity.activeCall);

        // The grant is recorded before the result arrives, so a permission check made on the
        // result sees it.
        shadowOf(app).grantPermissions(audio);
        main.onRequestPermissionsResult(7, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> MainActivity.activeCall != null, 3000);
        assertTrue(MainActivity.activeCall.getInfo().getRemoteUri().startsWith("sip:77@"));
    }

    @Test
    public void emptyDigitsFillTheNewestDialedNumberWithoutCalling() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first ten characters of the timestamp are the date, as in 2020-01-01, so 5552 is
        // dated today.
        String today = CallHelper.currentTimestamp().substring(0, 10);
        insertLog("5552", today + " 00:00:02", 0);
        insertLog("5551", "2020-01-01 10:00:00", 0);
        // 5559 has the latest date but type 1, so of the type 0 rows 5552 is newest and is the one
        // expected below.
        insertLog("5559", "2999-01-01 10:00:00", 1);
        // With the digits empty, the call button only fills them.
        press();
        assertEquals("5552", digits());
        waitFor(() -> MainActivity.activeCall != null, 1000);
        assertNull(MainActivity.activeCall);
    }

    /**
     * Writes a call_logs row directly with a fixed 00:10 duration; ScreensTest reuses it.
     */
    static void insertLog(String number, String dateTime, int type) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("date_time", dateTime);
        row.put("duration", "00:10");
        row.put("call_type", type);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("call_logs", null, row);
    }
}
