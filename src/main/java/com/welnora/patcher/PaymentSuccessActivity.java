/*
 * Shows the payment confirmation with the "deviceId" extra of the starting intent, and a missing
 * extra shows "User Id: null".
 */
package com.welnora.patcher;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        TextView successText = findViewById(R.id.successText);
        successText.setText("Payment Successful\n\nUser Id: " + getIntent().getStringExtra("deviceId"));
    }
}
