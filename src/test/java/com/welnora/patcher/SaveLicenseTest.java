/*
 * Tests SaveLicense's expiry check, and its androidId update for a device registered by
 * registerExpiredTrial, which must change both the licence file and the server record.
 */
package com.welnora.patcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SaveLicenseTest extends ServerTestBase {

    @Test
    public void isExpiredForPastOrUnparsableTimesOnly() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        long now = System.currentTimeMillis();

        // One minute either side of now separates the cases: a minute ago is expired, a minute
        // ahead is not.
        assertTrue(SaveLicense.isExpired(sdf.format(new Date(now - 60_000))));
        assertFalse(SaveLicense.isExpired(sdf.format(new Date(now + 60_000))));
        // A string that doesn't fit the dd/MM/yyyy HH:mm:ss pattern counts as expired rather than
        // throwing.
        assertTrue(SaveLicense.isExpired("2026-12-31"));
    }

    @Test
    public void updateAndroidIdWritesLicenceAndServerRecord() throws Exception {
        registerExpiredTrial("device-3");

        SaveLicense.updateAndroidId(RuntimeEnvironment.getApplication(), "com.example.game");
        // Waiting for the toast lets the asynchronous update finish before both copies are
        // checked.
        waitFor(() -> "Patching Process Started...".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("com.example.game", SaveLicense.readLicense().getString("androidId"));
        assertEquals("com.example.game", server.records.get("device-3").getString("androidId"));
    }
}
