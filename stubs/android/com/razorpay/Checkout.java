// Stand-in for Razorpay's Checkout (a payment service, not rebuilt here): it takes no payment and
// answers every checkout unpaid to the activity that opened it. Only a test's own call sets
// paidForTest, and then open() answers paid with that payment id.
package com.razorpay;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Checkout {
    public static String paidForTest;

    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
    }

    public void open(Activity activity, JSONObject options) {
        PaymentResultListener listener = (PaymentResultListener) activity;
        if (paidForTest != null) {
            listener.onPaymentSuccess(paidForTest);
        } else {
            listener.onPaymentError(0, "Payment not completed");
        }
    }
}
