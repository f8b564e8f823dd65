package com.app.homecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsDialpadAndSwitchesScreens() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current() instanceof DialpadFragment);
        activity.findViewById(R.id.tab_call_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current() instanceof CallLogFragment);
        activity.findViewById(R.id.tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current() instanceof ContactsFragment);
        assertNotNull(((ContactsFragment) activity.current()).searchView);
        assertNotNull(MainActivity.statusItem);
        assertTrue(util.logging.Logger.root instanceof QueueLogHandler);
    }
}
