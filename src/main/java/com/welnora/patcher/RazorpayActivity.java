/*
 * Shows this device's subscription screen and takes a Razorpay payment for it. On creation it
 * looks up the device's price on the server by its ANDROID_ID, fills in the pay button and the
 * notice text, and preloads Checkout. Tapping pay posts the rupee price to the order endpoint. The
 * returned order id and paise amount then open Checkout, which calls back onPaymentSuccess or
 * onPaymentError. A success sends a payment time and a one-month expiry to the server. Only when
 * the server confirms does the activity rewrite the local encrypted license and move to the
 * success screen.
 */
package com.welnora.patcher;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RazorpayActivity extends AppCompatActivity implements PaymentResultListener {
    String deviceId;
    TextView deviceIdTxt;
    /**
     * Set from the details response, first to the rupee price and then to that price times 100.
     */
    int amount;
    Button btnPay;
    /**
     * Strings in dd/MM/yyyy HH:mm:ss, filled in by onPaymentSuccess and sent to the server.
     */
    String paymentTime, expiryTime;
    ProgressDialog progressDialog;
    /**
     * The rupee price from the details response; this is what the pay button sends to the order
     * endpoint, and it stays 0 until that response arrives.
     */
    int selectedAmount;

    /**
     * Built once per instance from SaveLicense.serverUrl, so these follow the server.url system
     * property as it stands when the activity is constructed.
     */
    String SERVER_URL = SaveLicense.serverUrl("payment_done_from_app.php");
    /**
     * deviceId is appended straight onto this query string with no encoding.
     */
    String DETAILS_URL = SaveLicense.serverUrl("get_user_details.php?deviceId=");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razorpay);
        // ANDROID_ID is the key the server uses for this device, both in the details lookup and in
        // the payment record.
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking Subscription Details...");
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled and is dismissed only inside the success branch of the
        // details response.
        progressDialog.show();

        deviceIdTxt = findViewById(R.id.imeiText);
        btnPay = findViewById(R.id.btnPay);
        TextView infoText = findViewById(R.id.infoText);
        TextView telegramText = findViewById(R.id.telegramText);

        deviceIdTxt.setText("User Id: " + deviceId);

        String url = DETAILS_URL + deviceId;

        // Expects JSON with a boolean success and a data object; a missing amount falls back to 0,
        // and any parse exception leaves the screen as it was.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            progressDialog.dismiss();
                            amount = data.optInt("amount", 0);
                            selectedAmount = amount;
                            // Example: a price of 99 gives 9900 paise and a button reading Pay
                            // ₹99.
                            int amountInPaise = amount * 100;
                            btnPay.setText("Pay ₹" + amount);

                            String template =
                                    "1. You were given a 1-hour trial. Your trial period has now expired.\n\n" +
                                            "2. The subscription charge is ₹ " + amount + " per month.\n\n" +
                                            "3. With this subscription, you can patch unlimited apps and games.\n\n" +
                                            "4. Note: The patched applications will work only on the device from which the payment was made.\n\n" +
                                            "5. Please make the payment to continue using all features without restrictions.\n\n";


                            telegramText.setText("Click Here to Contact us on Watsapp: Apk Patcher");
                            telegramText.setTextSize(16);
                            telegramText.setOnClickListener(v -> openWhatsApp());

                            infoText.setText(template);
                            infoText.setTextSize(16);
                            // Keep the amount in paise from here on
                            amount = amountInPaise;
                        }
                    } catch (Exception e) {
                    }
                },
                error -> Toast.makeText(this, "Server Error: " + error.getMessage(), Toast.LENGTH_LONG).show()
        );

        // Volley delivers both callbacks on the main thread, so the UI updates inside them run on
        // the correct thread.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(request);

        // Loads Checkout's resources ahead of the first open on a tap.
        Checkout.preload(getApplicationContext());

        // Sends the rupee price held in selectedAmount, not the paise value in amount; a tap
        // before the details response arrives sends 0.
        btnPay.setOnClickListener(v -> {
            createOrderFromServer(selectedAmount);
        });
    }

    /**
     * Opens a chat to a fixed number by targeting the messaging app's package; if that app is not
     * installed, startActivity throws and the exception is only printed.
     */
    private void openWhatsApp() {
        String phoneNumber = "15550100000";

        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber + "@s.whatsapp.net"));
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * amount must already be in paise and orderId must be the server-created order, because
     * Checkout is given both as they are. The payment result comes back through this activity's
     * PaymentResultListener methods.
     */
    private void startPayment(String orderId, int amount) {

        final Checkout checkout = new Checkout();
        checkout.setKeyID(getString(R.string.razorpay_key_id));

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Apk Patcher");
            options.put("description", "Subscription Payment");
            options.put("currency", "INR");

            options.put("amount", amount);
            options.put("order_id", orderId);

            JSONObject prefill = new JSONObject();
            prefill.put("email", "user@mail.example");

            options.put("prefill", prefill);

            // A failure while building the options or opening Checkout is shown as a toast, and
            // nothing opens.
            checkout.open(this, options);

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the price as the form field amount. The reply must hold order_id and an integer
     * amount, and that amount is passed on to startPayment as paise.
     */
    private void createOrderFromServer(int amount) {

        String url = SaveLicense.serverUrl("create_order.php");

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String orderId = json.getString("order_id");
                        int amountInPaise = json.getInt("amount");

                        startPayment(orderId, amountInPaise);
                    } catch (Exception e) {
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Shows the server's error body when there is one; otherwise, as on a timeout
                    // with no response, it falls back to the Volley error text.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        String errorMsg = new String(error.networkResponse.data);
                        Log.e("VOLLEY_ERROR", errorMsg);
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    } else {
                        Log.e("VOLLEY_ERROR", error.toString());
                        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("amount", String.valueOf(amount));
                return params;
            }
        };

        Volley.newRequestQueue(this).add(request);
    }


    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {

        // Both times are based on local midnight today, not on the moment of payment. Example: a
        // payment at 14:20 on the 15th gives a paymentTime of the 15th at 00:00:00 and an
        // expiryTime of the 15th of next month at 00:00:00. Calendar clamps month ends, so the
        // 31st of January becomes the last day of February.
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long paymentMillis = c.getTimeInMillis();

        c.add(Calendar.MONTH, 1);
        long expiryMillis = c.getTimeInMillis();

        // Uses the same pattern that SaveLicense.isExpired parses, so the stored expiry can be
        // read back.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        paymentTime = sdf.format(new Date(paymentMillis));
        expiryTime = sdf.format(new Date(expiryMillis));

        sendToServer(paymentTime, expiryTime);
    }



    @Override
    public void onPaymentError(int code, String response) {
        // The code and response are not used; the screen stays open so the user can pay again.
        Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts deviceId, paymentTime and expiryTime as form fields. The local file is updated and the
     * success screen started only when the reply has success true; a false reply only logs its
     * message.
     */
    private void sendToServer(String pt, String et) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, SERVER_URL,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = json.getBoolean("success");
                        String message = json.getString("message");

                        Log.d("message :: ", message);
                        if (success) {
                            saveSubscriptionToStorage(pt, et);
                            Intent i = new Intent(RazorpayActivity.this, PaymentSuccessActivity.class);
                            i.putExtra("deviceId", deviceId);
                            startActivity(i);
                            // Removes the payment screen from the back stack once the success
                            // screen is started.
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Parse Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("paymentTime", pt);
                params.put("expiryTime", et);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(postRequest);
    }

    /**
     * Only edits an existing license. It decrypts the file, overwrites paymentTime and expiryTime,
     * keeps every other key, and writes it back encrypted. If there is no file, nothing is
     * created.
     */
    private void saveSubscriptionToStorage(String pt, String et) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "SharedSubscription");

            if (!folder.exists()) folder.mkdirs();

            File file = new File(folder, "license.json");

            if (file.exists()) {

                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from the file length so that the whole ciphertext is read in
                // one call.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();

                String encryptedOld = new String(data);
                String decryptedOld = Crypto.decrypt(encryptedOld);

                JSONObject json = new JSONObject(decryptedOld);

                json.put("paymentTime", pt);
                json.put("expiryTime", et);

                String encrypted = Crypto.encrypt(json.toString());

                // Opens with append false, which truncates the file so the new ciphertext replaces
                // the old one in full.
                FileOutputStream fos = new FileOutputStream(file, false);
                fos.write(encrypted.getBytes());
                fos.close();

                Log.d("expiryTime", "Updated expiry: " + expiryTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
