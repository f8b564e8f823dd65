/*
 * Checks the call log, contacts and ad views of MainActivity in Robolectric. Setup saves a config
 * and SIP user, clears static call state, makes AsyncTasks run synchronously and waits for the
 * start to end. Call-log rows are inserted straight into call_logs with dates relative to today,
 * and contacts come from FakeContacts. Results are read by rendering each adapter row and
 * collecting one text view from it. Calls placed from a list are checked through the remote URI of
 * MainActivity.activeCall.
 */
package com.app.homecall;

import static com.app.homecall.CallTest.idle;
import static com.app.homecall.CallTest.insertLog;
import static com.app.homecall.CallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app;
    MainActivity main;

    @Before
    public void registered() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only a saved config and SIP user are stored; no server addresses are saved.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverConfigJson", "{\"Success\":\"0\"}")
                .putString("pref_key_sip_user", "1001").commit();
        SipService.instance = null;
        MainActivity.activeCall = null;
        MainActivity.callBlocked = false;
        // receiverDisabled is static and the ad test sets it, so it is cleared for the next test.
        MainActivity.receiverDisabled = false;
        // AsyncTasks run at once on the thread that starts them, so loaded lists are ready without
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its toast is not checked; the wait only lets the start settle.
        ProvisioningTest.awaitToast();
    }

    @After
    public void cleanUp() {
        // Deletes a call that a tapped row left open.
        if (MainActivity.activeCall != null)
            MainActivity.activeCall.delete();
    }

    void open(int tab) {
        main.findViewById(tab).performClick();
        idle();
    }

    /**
     * Each row view is built fresh; a hidden view yields "-", so a header list shows which rows
     * start a group.
     */
    static List<String> texts(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(viewId);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return texts;
    }

    /**
     * Noon of the date n days back: 4 gives the date four days before today at 12:00:00.
     */
    static String daysAgo(int days) {
        return LocalDate.now().minusDays(days) + " 12:00:00";
    }

    @Test
    public void callLogGroupsByAgeCallsOnTapAndDeletesSelectedRows() throws Exception {
        String today = LocalDate.now().toString();
        // Inserted out of order. The list shows them newest first: 1001 and 1002 today (00:00:02
        // before 00:00:01), then 1003, 1004, 1005 and the 40-day-old 1006.
        insertLog("1004", daysAgo(4), 3);
        insertLog("1006", daysAgo(40), 0);
        insertLog("1001", today + " 00:00:02", 0);
        insertLog("1003", daysAgo(1), 2);
        insertLog("1005", daysAgo(15), 0);
        insertLog("1002", today + " 00:00:01", 1);
        // Only 1006 gets a name, so it shows as Ann.
        new DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE call_logs SET name = ? WHERE number = ?",
                new Object[]{"Ann", "1006"});
        open(R.id.tab_call_log);
        CallLogFragment fragment = (CallLogFragment) main.current();
        ListView list = main.findViewById(R.id.call_log_list);

        assertEquals(List.of("1001", "1002", "1003", "1004", "1005", "Ann"), texts(list, R.id.call_log_name));
        // Row 0 has no name and lends its view to row 5, so the named row must set its number text
        // and visibility itself.
        View reused = list.getAdapter().getView(5, list.getAdapter().getView(0, null, list), list);
        assertEquals("a named row shows its number in a reused view", "1006",
                ((TextView) reused.findViewById(R.id.call_log_number)).getText().toString());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.call_log_number).getVisibility());
        // Rows 0, 2, 3 and 4 show a header: 1002 shares Today with 1001, and the 40-day row shows
        // none after Last Month.
        assertEquals(List.of("Today", "-", "Yesterday", "Last Week", "Last Month", "-"),
                texts(list, R.id.call_log_header));
        // Rows 0 to 3 have call types 0, 1, 2 and 3 and show these icons in that order.
        int[] icons = {R.drawable.ic_call_outgoing_holo_dark, R.drawable.ic_call_incoming_holo_dark,
                R.drawable.ic_call_missed_holo_dark, R.drawable.ic_call_holo_disconnected_dark};
        for (int i = 0; i < 4; i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.call_log_call_type);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // A long press on row 1, which is 1002, opens the action mode; delete and the dialog's
        // confirm then remove that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        assertNotNull(fragment.actionMode);
        fragment.actionMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1 record deleted", ShadowToast.getTextOfLatestToast());
        // Looked up again after the delete and read afresh.
        list = main.findViewById(R.id.call_log_list);
        assertEquals(List.of("1001", "1003", "1004", "1005", "Ann"), texts(list, R.id.call_log_name));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the delete, row 1 is 1003.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        waitFor(() -> MainActivity.activeCall != null, 3000);
        assertNotNull(MainActivity.activeCall);
        assertTrue(MainActivity.activeCall.getInfo().getRemoteUri().startsWith("sip:1003@"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        // Select all checks the five remaining rows.
        fragment.actionMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        assertEquals(5, list.getCheckedItemCount());
        fragment.actionMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5 records deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.<ListView>findViewById(R.id.call_log_list).getAdapter().getCount());
    }

    @Test
    public void deniedContactsPermissionHidesTheList() throws Exception {
        FakeContacts.install(new String[]{"Ann", "100"});
        open(R.id.tab_contacts);
        // Opening contacts without READ_CONTACTS asks for it with request code 0.
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, main.findViewById(R.id.contact_list).getVisibility());
        // A search typed while the permission is denied must not reach the provider, which would
        // set deniedQuery.
        main.<SearchView>findViewById(R.id.action_search).setQuery("ann", false);
        Thread.sleep(500);
        idle();
        assertFalse("no contacts query without the permission", FakeContacts.deniedQuery);
    }

    @Test
    public void grantedContactsListNumbersBySearchWithoutAdjacentRepeatsAndCallOnTap() throws Exception {
        // Sorted by name, the rows are Ann 100, Ann 100, Bob 200, Carl 100, Joanna 300. The
        // adjacent repeat of Ann 100 shows once, while Carl's 100 stays since it does not follow
        // another 100.
        FakeContacts.install(new String[]{"Bob", "200"}, new String[]{"Ann", "100"}, new String[]{"Ann", "100"},
                new String[]{"Joanna", "300"}, new String[]{"Carl", "100"});
        open(R.id.tab_contacts);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ListView list = main.findViewById(R.id.contact_list);
        waitFor(() -> list.getAdapter().getCount() > 0, 3000);
        assertEquals(List.of("100", "200", "100", "300"), texts(list, R.id.contact_number));

        SearchView search = main.findViewById(R.id.action_search);
        // "ann" matches Ann and Joanna, leaving 100 and 300.
        search.setQuery("ann", false);
        waitFor(() -> list.getAdapter().getCount() == 2, 3000);
        assertEquals(List.of("100", "300"), texts(list, R.id.contact_number));

        // Row 1 is Joanna, so the call goes to 300.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        waitFor(() -> MainActivity.activeCall != null, 3000);
        assertNotNull(MainActivity.activeCall);
        assertTrue(MainActivity.activeCall.getInfo().getRemoteUri().startsWith("sip:300@"));
    }

    @Test
    public void adsShowOnTheStatusBroadcastUnlessAVpnIsActive() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        // Capabilities with the VPN transport, set on the active network below to check the hidden
        // case.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        for (int tab : new int[]{R.id.tab_call_log, R.id.tab_contacts}) {
            open(tab);
            TextView ad = main.findViewById(R.id.adView1);
            assertEquals(View.GONE, ad.getVisibility());
            app.sendBroadcast(new Intent(MainActivity.adStatusAction));
            idle();
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertEquals("Ad", ad.getText().toString());
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
            app.sendBroadcast(new Intent(MainActivity.adStatusAction));
            idle();
            assertEquals(View.GONE, ad.getVisibility());
            // Cleared again so the next tab starts without a VPN.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        }

        // With receiverDisabled set, the ad shows as soon as the call-log tab opens, with no
        // broadcast sent.
        MainActivity.receiverDisabled = true;
        open(R.id.tab_call_log);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView1).getVisibility());
    }
}
