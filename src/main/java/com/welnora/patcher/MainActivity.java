/*
 * On launch reads the licence. With none, writes a one-hour trial starting now through
 * SaveLicense.saveData for the device's ANDROID_ID. With an expired one, opens the payment screen
 * and closes itself. A licence still in force leaves this activity open with no layout set.
 */
package com.welnora.patcher;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final long TRIAL_MILLIS = 60 * 60 * 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        JSONObject license = SaveLicense.readLicense();
        if (license == null) {
            // Both times use the pattern that isExpired and the tests parse, so a start of
            // 10:00:00 gives an expiry of 11:00:00 on the same day.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            long now = System.currentTimeMillis();
            SaveLicense.saveData(this, deviceId, sdf.format(new Date(now)), "",
                    sdf.format(new Date(now + TRIAL_MILLIS)));
        } else if (SaveLicense.isExpired(license.optString("expiryTime"))) {
            startActivity(new Intent(this, RazorpayActivity.class));
            // Finishing after the start keeps the back button from returning to this screen.
            finish();
        }
    }
}
