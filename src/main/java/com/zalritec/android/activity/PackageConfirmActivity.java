/*
 * Shows the outcome of a package payment, with two HTML-formatted messages arriving as intent
 * extras. msgCode 1 switches the screen to its failure look: a cross image, a Go Home label and
 * the rating row hidden. Any other msgCode, including an absent one, keeps the success layout.
 * Both rating views open this app's store listing, and the home button returns to MainActivity.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

public class PackageConfirmActivity extends AppCompatActivity {

    int msgCode;
    /**
     * Empty defaults keep these non-null when the screen is launched without extras.
     */
    String confirm_msg="",confirm_msg2="",confirm_ID="",userPremium="";

    Toolbar toolbar;
    TextView txtView,txtView2,homeBTN;
    ImageView confirmDocImg;
    LinearLayout llRate,fivestart;
    Button btnRateUS;
    SharedPreferences mprefs;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_confirm);

        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.toolbar);
        txtView = findViewById(R.id.txtView);
        txtView2 = findViewById(R.id.txtView2);
        confirmDocImg = findViewById(R.id.confirmDocImg);
        llRate = findViewById(R.id.llRate);
        btnRateUS = findViewById(R.id.btnRateUS);
        fivestart = findViewById(R.id.fivestart);
        homeBTN = findViewById(R.id.homeBTN);

        toolbar.setTitle("Package Confirmation");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras the screen keeps the layout's own texts and the success look.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Any exception inside this block is printed and skipped, so views set before it keep
            // their new values and the later steps are left out.
            try {
                confirm_msg = extras.getString("confirm_msg");
                confirm_msg2 = extras.getString("confirm_msg2");
                confirm_ID = extras.getString("confirm_ID");
                txtView.setText(Html.fromHtml(confirm_msg));
                txtView2.setText(Html.fromHtml(confirm_msg2));

                // getInt returns 0 when the key is absent; the payment screen sends 0 for success
                // and 1 for failure.
                msgCode = extras.getInt("msgCode");
                if (msgCode == 1) {
                    homeBTN.setText("Go Home");
                    confirmDocImg.setImageResource(R.drawable.cross);
                    llRate.setVisibility(View.GONE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Does the same as btnRateUS below: both open the store listing.
        fivestart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // The market scheme addresses the listing for this app's own package; with no app
                // to handle it startActivity throws and the toast appears.
                i.setData(Uri.parse("market://details?id="+getPackageName()));
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        btnRateUS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id="+getPackageName()));
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        userPremium = mprefs.getString(Constant.USER_PREMIUM, "");

        homeBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starting MainActivity and then finishing takes this screen off the back stack,
                // so back does not return to the result.
                Intent ri = new Intent(PackageConfirmActivity.this, MainActivity.class);
                startActivity(ri);
                finish();
            }
        });
    }
}
