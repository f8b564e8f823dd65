/*
 * Robolectric tests of the launcher. One checks that MainActivity opens on the dialpad, that the
 * tabs swap the shown fragment and that the status item and log handler are in place; the other
 * drives the settings retry preference with numeric and non-numeric input.
 */
package com.app.homecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsDialpadAndSwitchesScreens() throws Exception {
        // Makes AsyncTasks run inline, so background work started at launch finishes before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ProvisioningTest.awaitToast();
        assertTrue(activity.current() instanceof DialpadFragment);
        activity.findViewById(R.id.tab_call_log).performClick();
        // The fragment change from the tab click is expected to be committed on the main looper,
        // so the looper is idled before current() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current() instanceof CallLogFragment);
        activity.findViewById(R.id.tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current() instanceof ContactsFragment);
        assertNotNull(((ContactsFragment) activity.current()).searchView);
        assertNotNull(MainActivity.statusItem);
        assertTrue(util.logging.Logger.root instanceof QueueLogHandler);
    }

    @Test
    public void settingsScreenFromTheMenuStoresTheRetryCountAsANumber() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProvisioningTest.awaitToast();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent instead of opening the screen, so the settings
        // activity is built by hand from that intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        Preference retry = screen.findPreference(MainActivity.retryKey);
        // A number is accepted and stored as an int; getInt would throw ClassCastException if the
        // value had been kept as a string.
        assertTrue(retry.getOnPreferenceChangeListener().onPreferenceChange(retry, "2"));
        assertEquals(2, MainActivity.prefs.getInt(MainActivity.retryKey, 0));
        // Non-numeric input is refused and leaves the stored 2 in place.
        assertFalse(retry.getOnPreferenceChangeListener().onPreferenceChange(retry, "two"));
        assertEquals(2, MainActivity.prefs.getInt(MainActivity.retryKey, 0));
    }
}
