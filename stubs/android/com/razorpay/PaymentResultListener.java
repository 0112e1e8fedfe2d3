// Stand-in for Razorpay's checkout callback (a payment service, not rebuilt here): the two results it reports.
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String response);
}
