/*
 * Checks the provisioning of a start against a local ProvisioningServer and DnsResponder. Each
 * test saves the addresses, PIN and transport choices into the default preferences, launches
 * MainActivity and reads the toast that ends provisioning. Dead addresses are free local ports
 * with nothing listening, so each route can be made to fail on purpose. Tests then check the saved
 * config, the client id, the registration status, the request count on the server and the saved
 * addresses.
 */
package com.app.homecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.app.homecall.provisioning.PacketCodec;
import com.app.homecall.provisioning.ProvisioningHelper;
import com.app.homecall.tunnel.ControlType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import app.dialer.proxy.FileStore;
import app.dialer.proxy.TransportManager;
import server.DnsResponder;
import server.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    /**
     * PIN 1234 and client id 7, the values the tests below expect.
     */
    ProvisioningServer server = new ProvisioningServer("1234", 7, Collections.singletonMap(7, "5.00"));
    DnsResponder dns = new DnsResponder("127.0.0.1");
    String live;
    String dead;
    ActivityController<MainActivity> controller;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startServers() throws Exception {
        live = "127.0.0.1:" + server.start(0);
        // The port is bound only to learn a free number and closed at once, so connecting to dead
        // is refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            dead = "127.0.0.1:" + unused.getLocalPort();
        }
        // The new domain and the proxy start dead, so only the configured server can answer unless
        // a test changes them.
        prefs.edit().putString("pref_key_pin", "1234").putString("pref_key_sip_user", "1001")
                .putString("pref_key_prov_servers", live).putString("pref_key_dns_server", "127.0.0.1:" + dns.start(0))
                .putString("pref_key_new_domain", dead).putString("pref_key_prov_proxy", dead).commit();
        // status is static, so a value left by an earlier test could satisfy the Registered check.
        MainActivity.status = "Not registered";
        ShadowToast.reset();
    }

    @After
    public void stopServers() {
        server.stop();
        dns.stop();
    }

    /** Starts the app and waits for the toast that ends provisioning. */
    String start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return awaitToast();
    }

    /** Waits, at most ten seconds, for a toast: the one that ends the provisioning of a start. */
    static String awaitToast() throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds; each round drains the main looper so toasts
        // posted from background work appear.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void provisionsOverTcpSavesConfigAndRegisters() throws Exception {
        assertEquals("Provisioned", start());
        assertTrue(ProvisioningHelper.loadSavedConfig(RuntimeEnvironment.getApplication()) != null);
        assertEquals(7, ProvisioningHelper.clientId);
        assertEquals("Registered", MainActivity.status);
        // The address that answered is the one stored in the FileStore.
        assertEquals(live, new FileStore(RuntimeEnvironment.getApplication()).readFile().trim());

        // A recreate after provisioning must not provision again, so the server still counts one
        // request.
        controller.recreate();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a rotation sends no second request", 1, server.requests());
    }

    @Test
    public void provisionsOverEncodedHttpAndSendsTheSettingsUpdate() throws Exception {
        prefs.edit().putBoolean("pref_key_http", true).putBoolean("pref_key_encoded", true).commit();
        assertEquals("Provisioned", start());
        assertEquals("Registered", MainActivity.status);
        // The settings update arrives after the Provisioned toast, so this waits up to two seconds
        // for the second request.
        for (int i = 0; i < 40 && server.requests() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, server.requests());

        byte[] update = ProvisioningHelper.buildControlPacket(RuntimeEnvironment.getApplication(),
                ControlType.SETTINGS_UPDATE, null, null, null, 0, null, null);
        // Bytes 8 and 9 of the packet hold the client id as an unsigned 16-bit value.
        assertEquals("the settings update carries the client id", 7, PacketCodec.readUint16(update, 8));
        // A 16-byte buffer gets a header and an int attribute carrying 9; writeIntAttribute
        // returns the end offset, so copyOf trims the reply to its used length.
        byte[] reply = new byte[16];
        PacketCodec.writeMessageHeader(reply, 4);
        ProvisioningHelper.handleProvisioningResponse(RuntimeEnvironment.getApplication(),
                Arrays.copyOf(reply, PacketCodec.writeIntAttribute(1, 9, reply)));
        assertEquals("its response keeps the client id it carries", 9, ProvisioningHelper.clientId);
    }

    @Test
    public void wrongPinShowsTheErrorAndTheCorrectedPinIsSentBackFromSettings() throws Exception {
        prefs.edit().putString("pref_key_pin", "9999").commit();
        // The server rejects PIN 9999 and nothing is saved.
        assertEquals("Provisioning failed (error 1)", start());
        assertNull(ProvisioningHelper.loadSavedConfig(RuntimeEnvironment.getApplication()));

        prefs.edit().putString("pref_key_pin", "1234").commit();
        ShadowToast.reset();
        // The result from the settings screen starts provisioning again with the corrected PIN.
        controller.get().onActivityResult(1, 0, null);
        assertEquals("Provisioned", awaitToast());
    }

    @Test
    public void deadAddressesWalkEveryRouteToTheProxy() throws Exception {
        prefs.edit().putString("pref_key_prov_servers", dead + "," + dead).putString("pref_key_prov_proxy", live).commit();
        assertEquals("Provisioned", start());
        // The DNS-server route resolved the domain and saved the address it tried.
        assertEquals(dead, prefs.getString("saved_dns", ""));
    }

    @Test
    public void chainWithoutAnsweringAddressEndsWithMessage14() throws Exception {
        // The proxy and the new domain are dead from setup too, so no route reaches the server.
        prefs.edit().putString("pref_key_prov_servers", dead).commit();
        assertEquals("The provisioning server could not be reached", start());
        assertEquals(0, server.requests());
    }

    @Test
    public void permissionDeniedPostsMessage0() throws Exception {
        // On Android a missing network permission fails with "Permission denied"; an unresolvable
        // host whose name carries those words fails with the same message here.
        prefs.edit().putString("pref_key_prov_servers", "Permission denied:7000").commit();
        assertEquals("Permission Denied. Please check your permission settings", start());
        assertTrue(TransportManager.permissionDenied);
    }
}
