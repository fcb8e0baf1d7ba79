/*
 * Runs a PayUmoney checkout for an appointment and passes the outcome to
 * AppointmentConfirmActivity. onCreate reads the amount, appointment ID, name, phone and user ID
 * from the extras. It builds the payment parameters with a random four-digit transaction ID, signs
 * them with a SHA-512 hash of the pipe-joined fields plus the salt, and starts the SDK flow. The
 * user and appointment IDs are sent as udf1 and udf2. onActivityResult starts the confirmation
 * screen with msgCode 0 on success and 1 otherwise; its message lines come from the merchant
 * response split on underscores.
 */
package com.zalritec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalritec.android.R;
import com.payumoney.core.PayUmoneyConfig;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class PaymentSDKActivity extends AppCompatActivity {

    String SUCCESS_URL = "http://www.clinic-app.example/mapp/index.php?view=appointment_payment_success";
    String FAILED_URL = "http://www.clinic-app.example/mapp/index.php?view=appointment_payment";
    String TAG = "PayUMoneySDK";
    ResultModel resultModel;
    /**
     * These defaults hold only when there is no extras bundle; with a bundle, any missing key
     * yields null.
     */
    String amount = "0",appointmentId = "",StredtName = "",StredtPhone="",userID = "";

    String MerchantKey = "YOUR_MERCHANT_KEY";
    String MerchantID = "YOUR_MERCHANT_ID";
    /**
     * Used only at the end of the hash input and never set on the builder.
     */
    String SaltKey = "YOUR_SALT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_sdk);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            amount = extras.getString("amount");
            appointmentId = extras.getString("appointmentId");
            StredtName = extras.getString("StredtName");
            StredtPhone = extras.getString("StredtPhone");
            userID = extras.getString("userID");
        }
        // An empty amount is sent as "0".
        if (amount.equals("")){
            amount = "0";
        }
        // Math.random() is in [0, 1), so the cast gives 0 to 8999 and the ID falls between 1000
        // and 9999; for example, 0.5 gives 4500 + 1000 = 5500.
        String txnId = "" + ((int) (Math.random() * 9000) + 1000);

        PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();
        builder.setAmount(amount)                          // Payment amount
                .setTxnId(txnId)                     // Transaction ID
                .setPhone(StredtPhone)                        // User Phone number
                .setProductName("Clinic App appointment")                   // Product Name or description
                .setFirstName(StredtName)                              // User First name
                .setEmail("info@clinic-app.example")              // User Email ID
                .setsUrl(SUCCESS_URL)                    // Success URL (surl)
                .setfUrl(FAILED_URL)                //Failure URL (furl)
                .setUdf1(userID)
                .setUdf2(appointmentId)
                .setUdf3("")
                .setUdf4("")
                .setUdf5("")
                .setUdf6("")
                .setUdf7("")
                .setUdf8("")
                .setUdf9("")
                .setUdf10("")
                .setIsDebug(false)                           // Integration environment - true (Debug)/ false(Production)
                .setKey(MerchantKey)                        // Merchant key
                .setMerchantId(MerchantID);

        PayUmoneySdkInitializer.PaymentParam paymentParam = null;
        try {
            // If build rejects the parameters, a toast is shown and the activity finishes before
            // any hash is computed.
            paymentParam = builder.build();
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(PaymentSDKActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        HashMap<String, String> params;
        // The hash is built from the map the SDK produced, so the values are the ones it will
        // actually send.
        params = paymentParam.getParams();

        // key|txnid|amount|productInfo|firstName|email|udf1..udf5||||||salt
        String hash_string = "";
        hash_string = hash_string + params.get("key") + "|";
        hash_string = hash_string + params.get("txnid") + "|";
        hash_string = hash_string + params.get("amount") + "|";
        hash_string = hash_string + params.get("productInfo") + "|";
        hash_string = hash_string + params.get("firstName") + "|";
        hash_string = hash_string + params.get("email") + "|";
        hash_string = hash_string + params.get("udf1") + "|";
        hash_string = hash_string + params.get("udf2") + "|";
        hash_string = hash_string + params.get("udf3") + "|";
        hash_string = hash_string + params.get("udf4") + "|";
        // After udf5 come five empty fields for udf6 to udf10, then the salt. A key missing from
        // params would add the text "null" through string concatenation.
        hash_string = hash_string + params.get("udf5") + "||||||";

        hash_string = hash_string + SaltKey;
        String hash = hashCal(hash_string);
        // The hash must be set before the flow starts, since the SDK sends it with the parameters.
        paymentParam.setMerchantHash(hash);

        // Opens the SDK's payment screens; the outcome returns to onActivityResult under
        // REQUEST_CODE_PAYMENT.
        PayUmoneyFlowManager.startPayUMoneyFlow(paymentParam, PaymentSDKActivity.this, R.style.PayUMoney, false);
        PayUmoneyConfig.getInstance().setDoneButtonText("Done");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MainActivity", "request code " + requestCode + " resultcode " + resultCode);
        // Only an OK result with data is inspected. Cancels and any other result go to the
        // cancelled-appointment screen in the else branch.
        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
            TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

            ResultModel resultModel = data.getParcelableExtra("result");

            // Check which object is non-null
            if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                String payuResponse = transactionResponse.getPayuResponse();
                if (!payuResponse.equals("")) {
                    String merchantResponse = transactionResponse.getTransactionDetails();
                    Log.d(TAG, "payuResponse : " + payuResponse);
                    Log.d(TAG, "merchantResponse : " + merchantResponse);
                    // The merchant response is expected to hold two parts joined by an underscore.
                    // For example, "Paid_Booked" gives confirm_msg "Paid" and confirm_msg2
                    // "Booked".
                    if (transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {
                        String separaturResponse = merchantResponse;
                        String array[] = separaturResponse.split("_");
                        // finish comes before startActivity here and after it in the other
                        // branches; either way this screen leaves the back stack.
                        finish();
                        Intent intent = new Intent(PaymentSDKActivity.this, AppointmentConfirmActivity.class);
                        intent.putExtra("confirm_msg", "" + array[0]);
                        intent.putExtra("confirm_msg2", "" + array[1]);
                        intent.putExtra("confirm_ID", appointmentId);
                        intent.putExtra("msgCode", 0);
                        startActivity(intent);

                    } else {
                        String separaturResponse = merchantResponse;
                        String array[] = separaturResponse.split("_");
                        Intent intent = new Intent(PaymentSDKActivity.this, AppointmentConfirmActivity.class);
                        intent.putExtra("confirm_msg", "" + array[0]);
                        intent.putExtra("confirm_msg2", "" +array[1]);
                        intent.putExtra("confirm_ID", appointmentId);
                        intent.putExtra("msgCode", 1);
                        startActivity(intent);
                        finish();

                    }
                } else {
                    // An empty PayU response gets the fixed failure text rather than a split
                    // merchant response.
                    Intent intent = new Intent(PaymentSDKActivity.this, AppointmentConfirmActivity.class);
                    intent.putExtra("confirm_msg", "Oops. Payment failed.");
                    intent.putExtra("confirm_msg2", "Your appointment is cancelled.");
                    intent.putExtra("confirm_ID", appointmentId);
                    intent.putExtra("msgCode", 1);
                    startActivity(intent);
                    finish();
                }
            } else if (resultModel != null && resultModel.getError() != null) {
                // On an error model, or when both objects are null, the outcome is only logged; no
                // screen is started and this activity stays open.
                Log.d(TAG, "Error response : " + resultModel.getError().getTransactionResponse());
            } else {
                Log.d(TAG, "Both objects are null!");
            }
        }else{
            Intent intent = new Intent(PaymentSDKActivity.this, AppointmentConfirmActivity.class);
            intent.putExtra("confirm_msg", "Oops. Payment failed.");
            intent.putExtra("confirm_msg2", "Your appointment is cancelled.");
            intent.putExtra("confirm_ID", appointmentId);
            intent.putExtra("msgCode", 1);
            startActivity(intent);
            finish();
            // The toast is shown after finish, so it appears over the confirmation screen.
            Toast.makeText(PaymentSDKActivity.this, "Back", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Returns the lowercase hex SHA-512 digest of str's bytes in the platform default charset: 64
     * bytes become 128 characters. If SHA-512 is unavailable, the exception is swallowed and an
     * empty string is returned.
     */
    public static String hashCal(String str) {
        byte[] hashseq = str.getBytes();
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest algorithm = MessageDigest.getInstance("SHA-512");
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and prints as
                // "ff". A value like 0x0A prints as "a", which the next check pads to "0a".
                String hex = Integer.toHexString(0xFF & aMessageDigest);
                if (hex.length() == 1)
                    hexString.append("0");
                hexString.append(hex);
            }


        } catch (NoSuchAlgorithmException nsae) {
        }

        return hexString.toString();
    }
}
