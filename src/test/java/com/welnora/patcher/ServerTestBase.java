package com.welnora.patcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.welnora.patcher.server.ServiceServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the server replacement on a free port and points the app at it, as its host does.
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected ServiceServer server;

    @Before
    public void startServer() throws Exception {
        server = new ServiceServer(0, 199);
        System.setProperty("server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    protected static void putDeviceId(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
    }

    // Registers the device through the app: an expired trial in its licence file and on the server.
    protected static void registerExpiredTrial(String deviceId) throws InterruptedException {
        putDeviceId(deviceId);
        SaveLicense.saveNewLocalLicense(RuntimeEnvironment.getApplication(), deviceId,
                "01/01/2000 10:00:00", "", "01/01/2000 11:00:00");
        waitFor(() -> "License activated".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Runs the main looper until the app's requests are answered, for ten seconds at most.
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
