/*
 * Runs one package payment through the PayUmoney SDK and hands its outcome to
 * PackageConfirmActivity. onCreate reads the amount, order and payer details from extras and
 * builds the payment parameters with a random four-digit transaction id. It signs them with
 * hashCal and launches the SDK's payment screen. The SDK returns through onActivityResult, which
 * turns each outcome into a confirmation screen with msgCode 0 for success and 1 otherwise, then
 * finishes this activity. The two branches that only log leave the activity open.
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

public class PackagePaymentSDKActivity extends AppCompatActivity {

	String SUCCESS_URL="http://www.clinic-app.example/mapp/index.php?view=package_payment";
	String FAILED_URL="http://www.clinic-app.example/mapp/index.php?view=package_payment_failed";
	String TAG = "PayUMoneySDK";

	/**
	 * These defaults hold only without extras; extras that are present overwrite them.
	 */
	String amount="0",OrderId = "",StredtName = "",StredtPhone = "",userID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_payment_sdk);


		Bundle extras = getIntent().getExtras();
		if(extras != null){
			amount = extras.getString("amount");
			OrderId = extras.getString("OrderId");
			StredtName = extras.getString("StredtName");
			StredtPhone = extras.getString("StredtPhone");
			userID = extras.getString("userID");
		}

		// An empty amount is replaced by 0 before it reaches the builder.
		if(amount.equals("")){
			amount = "0";
		}

		// Math.random() lies in [0,1), so the cast gives 0 to 8999 and adding 1000 gives 1000 to
		// 9999, always four digits; 0.5 becomes 4500 + 1000 = 5500.
		String random = ""+((int)(Math.random()*9000)+1000);
		PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();

		// udf1 carries the user id and udf2 the order id; the hash below reads these values back
		// from the built parameters, so any change here changes the signature.
		builder.setAmount(amount).setTxnId(random).setPhone(StredtPhone)
				.setProductName("Treatment Package").setFirstName(StredtName).setEmail("info@clinic-app.example")
				.setsUrl(SUCCESS_URL).setfUrl(FAILED_URL).setUdf1(userID).setUdf2(OrderId).setUdf3("").setUdf4("")
				.setUdf5("").setUdf6("").setUdf7("").setUdf8("") .setUdf9("").setUdf10("").setIsDebug(false)
				.setKey("YOUR_MERCHANT_KEY").setMerchantId("YOUR_MERCHANT_ID");

		PayUmoneySdkInitializer.PaymentParam paymentParam=null;

		try {
			// If building fails the user is told, the activity finishes, and the return keeps the
			// null paymentParam from being used.
			paymentParam = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(PackagePaymentSDKActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The hash takes its fields from the built parameters rather than the local strings, so it
		// matches what paymentParam holds.
		HashMap<String,String> hashMap = paymentParam.getParams();

		// Hash sequence: key|txnid|amount|productInfo|firstName|email|udf1..udf5||||||salt
		String key= hashMap.get("key")+ "|";
		String txnid= hashMap.get("txnid")+ "|";
		// This local shadows the amount field; from here on amount is the pipe-suffixed string.
		String amount= hashMap.get("amount")+ "|";
		String productInfo= hashMap.get("productInfo")+ "|";
		String firstName= hashMap.get("firstName")+ "|";
		String email= hashMap.get("email")+ "|";
		String udf1=hashMap.get("udf1")+ "|";
		String udf2=hashMap.get("udf2")+ "|";
		String udf3=hashMap.get("udf3")+ "|";
		String udf4=hashMap.get("udf4")+ "|";
		String udf5= hashMap.get("udf5")+"||||||";
		String SALT="YOUR_MERCHANT_SALT";
		// Each piece already ends in its separator, so plain concatenation produces the full
		// sequence before the salt is appended.
		String serverCalculatedHash = hashCal(key+txnid+amount+productInfo+firstName+email+udf1+udf2+udf3+udf4+udf5+ SALT);

		// Set before the flow starts, because the next call hands paymentParam to the SDK.
		paymentParam.setMerchantHash(serverCalculatedHash);

		// The SDK's screen reports back to onActivityResult under REQUEST_CODE_PAYMENT.
		PayUmoneyFlowManager.startPayUMoneyFlow(paymentParam,PackagePaymentSDKActivity.this, R.style.PayUMoney,false);
		PayUmoneyConfig payUmoneyConfig = PayUmoneyConfig.getInstance();
		payUmoneyConfig.setDoneButtonText("Done");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MainActivity", "request code " + requestCode + " resultcode " + resultCode);
		// A different request code, a non-OK result or missing data all fall through to the
		// failure screen at the end.
		if ( requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
			TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

			ResultModel resultModel = data.getParcelableExtra("result");
			// Check which object is non-null
			if ( transactionResponse!= null && transactionResponse.getPayuResponse()!=null) {
				String payuResponse = transactionResponse.getPayuResponse();

				if (!payuResponse.equals("")) {
					String merchantResponse = transactionResponse.getTransactionDetails();
					Log.d(TAG, "payuResponse : " + payuResponse);
					Log.d(TAG, "merchantResponse : " + merchantResponse);
					if (transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {

						// The details are read as two messages joined by an underscore, and only
						// parts 0 and 1 are used: Paid_Package active gives Paid and Package
						// active.
						String[] sp_str = merchantResponse.split("_");

						finish();
						Intent sri = new Intent(PackagePaymentSDKActivity.this, PackageConfirmActivity.class);
						sri.putExtra("confirm_msg", ""+sp_str[0]);
						sri.putExtra("confirm_msg2", ""+sp_str[1]);
						sri.putExtra("confirm_ID", OrderId);
						// 0 keeps the confirmation screen's success look; the branches below send
						// 1 to switch it to failure.
						sri.putExtra("msgCode", 0);
						startActivity(sri);

					} else {
						String[] sp_FAI_str = merchantResponse.split("_");

						Intent fi = new Intent(PackagePaymentSDKActivity.this, PackageConfirmActivity.class);
						fi.putExtra("confirm_msg", ""+sp_FAI_str[0]);
						fi.putExtra("confirm_msg2", ""+sp_FAI_str[1]);
						fi.putExtra("confirm_ID", OrderId);
						fi.putExtra("msgCode", 1);
						startActivity(fi);
						finish();
					}
				} else {
					// An empty response is treated as a failed payment and shown with fixed
					// messages.
					Intent ssri = new Intent(PackagePaymentSDKActivity.this, PackageConfirmActivity.class);
					ssri.putExtra("confirm_msg", "Oops. Payment failed.");
					ssri.putExtra("confirm_msg2", "Your appointment is cancelled.");
					ssri.putExtra("confirm_ID", OrderId);
					ssri.putExtra("msgCode", 1);
					startActivity(ssri);
					finish();
				}
			} else if (resultModel != null && resultModel.getError() != null) {
				Log.d(TAG, "Error response : " + resultModel.getError().getTransactionResponse());
			} else {
				Log.d(TAG, "Both objects are null!");
			}
		} else {
			Intent fi = new Intent(PackagePaymentSDKActivity.this, PackageConfirmActivity.class);
			fi.putExtra("confirm_msg", "Oops. Payment failed.");
			fi.putExtra("confirm_msg2", "Your appointment is cancelled.");
			fi.putExtra("confirm_ID", OrderId);
			fi.putExtra("msgCode", 1);
			startActivity(fi);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Returns the SHA-512 digest of str as lowercase hex, 128 characters for its 64 bytes, or an
	 * empty string when the algorithm is unavailable.
	 */
	public static String hashCal(String str)
	{
		// getBytes uses the platform default charset, so non-ASCII input is hashed in that
		// encoding.
		byte[] hashseq=str.getBytes();
		StringBuffer hexString = new StringBuffer();
		try{
			MessageDigest algorithm = MessageDigest.getInstance("SHA-512");
			algorithm.reset();
			algorithm.update(hashseq);
			byte messageDigest[] = algorithm.digest();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns a signed byte into 0 to 255 before formatting: -1
				// becomes 255, giving ff.
				String hex = Integer.toHexString(0xFF & aMessageDigest);
				// Single-digit values get a leading zero so each byte takes two characters: 10
				// gives a, written as 0a.
				if (hex.length() == 1) hexString.append("0");
				hexString.append(hex);
			}

		}catch (NoSuchAlgorithmException ignored){}
		return hexString.toString();
	}

}
