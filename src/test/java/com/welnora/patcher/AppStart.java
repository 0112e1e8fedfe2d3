package com.welnora.patcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// The app's start as its host runs it here (mvn -B -ntp test -Dtest=AppStart): the server
// replacement on 127.0.0.1, then the launcher under Robolectric; prints what the app did.
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        putDeviceId("robolectric-device");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || activity.isFinishing());

        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Opened: " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
        System.out.println("Licence: " + SaveLicense.readLicense());
    }
}
