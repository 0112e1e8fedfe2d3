/*
 * Tests the payment screen against the local server and the Checkout stub, which answers unpaid
 * unless paidForTest is set. Most tests first register an expired trial for device-4. They then
 * wait until the pay button shows the amount the server returns, which ServerTestBase sets to 199.
 */
package com.welnora.patcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.razorpay.Checkout;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RazorpayActivityTest extends ServerTestBase {

    private RazorpayActivity openForRegisteredDevice() throws Exception {
        registerExpiredTrial("device-4");

        RazorpayActivity activity = Robolectric.buildActivity(RazorpayActivity.class).setup().get();
        // The button shows the price only after the amount has loaded, so waiting on its text
        // makes later clicks use that amount.
        waitFor(() -> text(activity, R.id.btnPay).equals("Pay ₹199"));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserIdAndServerAmount() throws Exception {
        RazorpayActivity activity = openForRegisteredDevice();

        assertEquals("User Id: device-4", text(activity, R.id.imeiText));
        assertTrue(text(activity, R.id.infoText).contains("2. The subscription charge is ₹ 199 per month."));
        assertTrue(text(activity, R.id.telegramText).startsWith("Click Here to Contact us"));
    }

    @Test
    public void unreachableServerShowsServerError() throws Exception {
        // With the server stopped before setup, the activity's first request fails, and the test
        // expects a toast starting "Server Error: ".
        server.stop();
        Robolectric.buildActivity(RazorpayActivity.class).setup();
        // String.valueOf turns a not-yet-shown toast into "null", so the check doesn't throw while
        // waiting.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Server Error: "));
    }

    @Test
    public void contactLineOpensWhatsApp() throws Exception {
        RazorpayActivity activity = openForRegisteredDevice();
        activity.findViewById(R.id.telegramText).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:15550100000@s.whatsapp.net", intent.getDataString());
        assertEquals("com.whatsapp", intent.getPackage());
    }

    @Test
    public void unpaidCheckoutShowsPaymentFailed() throws Exception {
        RazorpayActivity activity = openForRegisteredDevice();
        // With paidForTest null the stub reports a payment error, so the activity must stay open.
        activity.findViewById(R.id.btnPay).performClick();

        waitFor(() -> "Payment Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payWithoutAmountGetsInvalidServerResponse() throws Exception {
        // This id has no server record, so no amount loads, and the test expects the pay click to
        // end in "Invalid server response".
        putDeviceId("unknown-device");
        RazorpayActivity activity = Robolectric.buildActivity(RazorpayActivity.class).setup().get();
        activity.findViewById(R.id.btnPay).performClick();

        waitFor(() -> "Invalid server response".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paidCheckoutStoresSubscriptionAndShowsSuccessScreen() throws Exception {
        RazorpayActivity activity = openForRegisteredDevice();
        // Set only inside try and cleared in finally, so a timed-out wait can't leave later tests
        // paying.
        Checkout.paidForTest = "pay_1";
        try {
            activity.findViewById(R.id.btnPay).performClick();
            waitFor(activity::isFinishing);
        } finally {
            Checkout.paidForTest = null;
        }

        JSONObject license = SaveLicense.readLicense();
        JSONObject record = server.records.get("device-4");
        // The payment time is kept at midnight of its day, and the file and the server record must
        // agree on it and on the new expiry.
        assertTrue(license.getString("paymentTime").endsWith(" 00:00:00"));
        assertEquals(record.getString("paymentTime"), license.getString("paymentTime"));
        assertEquals(record.getString("expiryTime"), license.getString("expiryTime"));
        assertFalse(SaveLicense.isExpired(license.getString("expiryTime")));
        File file = new File(Environment.getExternalStorageDirectory(), "SharedSubscription/license.json");
        // The raw file text must not hold the key name paymentTime, even though readLicense
        // returned that field above.
        assertFalse(Files.readString(file.toPath()).contains("paymentTime"));

        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals("device-4", success.getStringExtra("deviceId"));
        // The success screen is built from the very intent RazorpayActivity started, so the extra
        // reaches it as in the app.
        PaymentSuccessActivity screen = Robolectric.buildActivity(PaymentSuccessActivity.class, success).setup().get();
        assertTrue(text(screen, R.id.successText).contains("User Id: device-4"));
    }
}
