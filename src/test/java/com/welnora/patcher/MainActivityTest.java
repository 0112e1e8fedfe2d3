/*
 * Runs MainActivity under Robolectric against the local server, covering a first launch, an
 * expired stored licence, a licence restored after its folder is deleted, and a refused
 * registration. Most tests wait on the main looper for a toast or for the activity to finish,
 * since the server replies arrive asynchronously.
 */
package com.welnora.patcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void firstLaunchWritesOneHourTrialAndRegistersDevice() throws Exception {
        putDeviceId("device-1");
        assertNull(SaveLicense.readLicense());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The record and the licence checked below are expected only once the server's reply has
        // produced this toast.
        waitFor(() -> "License activated".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject license = SaveLicense.readLicense();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        // The trial length is checked from the two stored strings, so 10:00:00 and 11:00:00 on one
        // day differ by 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, sdf.parse(license.getString("expiryTime")).getTime()
                - sdf.parse(license.getString("installTime")).getTime());
        assertEquals("", license.getString("androidId"));
        // Matching expiry strings show that the trial reached the server record unchanged.
        assertEquals(license.getString("expiryTime"), server.records.get("device-1").getString("expiryTime"));
    }

    @Test
    public void launchWithExpiredLicenceOpensPaymentScreen() {
        SaveLicense.saveServerLicense(RuntimeEnvironment.getApplication(), "device-1",
                "01/01/2000 10:00:00", "", "01/01/2000 11:00:00", "");

        // No waitFor follows setup, so the redirect must happen inside onCreate itself from the
        // stored file.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(RazorpayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearedLicenceIsRestoredFromServerAndExpiredOneOpensPaymentScreen() throws Exception {
        registerExpiredTrial("device-2");

        SaveLicense.deleteSharedSubscriptionFolder();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "SharedSubscription").exists());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test expects the 2000 expiry from the server record to be restored in place of a
        // fresh trial before the activity finishes.
        waitFor(activity::isFinishing);

        assertEquals("01/01/2000 11:00:00", SaveLicense.readLicense().getString("expiryTime"));
        assertEquals(RazorpayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedRegistrationShowsServerMessageAndCloses() throws Exception {
        // No ANDROID_ID: the server can't store a record without a device id.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no ANDROID_ID set, the server gets no device id, so the app must show the server's
        // message, finish, and leave no record.
        waitFor(activity::isFinishing);

        assertEquals("deviceId is required", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records.isEmpty());
    }
}
