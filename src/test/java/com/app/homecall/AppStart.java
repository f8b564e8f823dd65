/*
 * Runs the app against local stub servers so its first screen can be inspected. It starts the
 * provisioning server on port 7000 and the DNS responder on 5353, saves the PIN and SIP user, and
 * launches MainActivity. It then advances the main looper until the static status reads
 * "Registered" or about three seconds pass. The decor view is then drawn into a bitmap and saved,
 * and both servers are stopped.
 */
package com.app.homecall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The app's start in its host: the stubs/ provisioning server and DNS responder run on the
 * default ports of the settings, MainActivity is launched as the launcher launches it, and its
 * screen is written to target/main-activity.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Its PIN "1234" matches the pref_key_pin saved below, and client 7 is the key of its one
        // balance entry.
        server.ProvisioningServer provisioning = new server.ProvisioningServer("1234", 7, Collections.singletonMap(7, "10.00"));
        provisioning.start(7000);
        server.DnsResponder dns = new server.DnsResponder("127.0.0.1");
        dns.start(5353);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_pin", "1234").putString("pref_key_sip_user", "1001").commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.homecall", "com.app.homecall.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each round sleeps 100 ms for the network threads and then runs the main-looper work due
        // in the next 100 ms. Thirty rounds cap the wait near three seconds, and a start that
        // never registers still gets its screen written and its status printed.
        for (int i = 0; i < 30 && !"Registered".equals(MainActivity.status); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View screen = activity.getWindow().getDecorView();
        // The ARGB_8888 bitmap takes the decor view's laid-out size; the native graphics mode set
        // on the class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity: " + MainActivity.status + "; screen written to target/main-activity.png");
        provisioning.stop();
        dns.stop();
    }
}
