/*
 * Shows the outcome of an appointment booking using two HTML messages, a booking id and an int
 * msgCode passed as intent extras. A msgCode of 1 switches the screen to its failure look: a cross
 * image, the rating panel hidden and a "Go Home" button. The home button opens the booking's
 * details when msgCode is 0 and the main screen otherwise. Back and the toolbar arrow always open
 * the booking details. Both rating controls send the same view intent to the store's market scheme
 * for this package.
 */
package com.zalritec.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

public class AppointmentConfirmActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView txtView,txtView2,homeBTN;
    ImageView confirmDocImg;
    LinearLayout llRate, fivestart;
    Button btnRateUS;
    /**
     * These fields start as empty strings, so without extras confirm_ID stays "" and is still
     * passed on to the details screen.
     */
    String confirm_msg = "",userPremium = "",confirm_ID = "",confirm_msg2 = "";
    SharedPreferences mprefs;
    /**
     * Only 1 selects the failure look, but the home button only tests for 0. A value such as 2
     * therefore keeps the success look yet leads to the main screen.
     */
    int msgCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointmentdetails);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        toolbar = findViewById(R.id.toolbar);
        txtView = findViewById(R.id.txtView);
        txtView2 = findViewById(R.id.txtView2);
        confirmDocImg = findViewById(R.id.confirmDocImg);
        llRate = findViewById(R.id.llRate);
        btnRateUS = findViewById(R.id.btnRateUS);
        fivestart = findViewById(R.id.fivestart);
        homeBTN = findViewById(R.id.homeBTN);

        toolbar.setTitle("Appointment Confirmation");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any exception while reading or rendering is only logged and skips the rest of this
            // block. If rendering the first message fails, msgCode is never read and stays 0, so
            // the success path is taken.
            try {
                confirm_msg = extras.getString("confirm_msg");
                confirm_msg2 = extras.getString("confirm_msg2");
                confirm_ID = extras.getString("confirm_ID");
                // Html.fromHtml turns markup in the message into styled text rather than showing
                // the tags.
                txtView.setText(Html.fromHtml(confirm_msg));
                txtView2.setText(Html.fromHtml(confirm_msg2));
                // Bundle.getInt returns 0 when the key is absent, which the home button treats as
                // the success path.
                msgCode = extras.getInt("msgCode");
                if (msgCode == 1) {
                    homeBTN.setText("Go Home");
                    confirmDocImg.setImageResource(R.drawable.cross);
                    llRate.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        fivestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme opens the store listing for this app's own package name. If
                // nothing on the device handles that scheme, startActivity throws
                // ActivityNotFoundException and a toast says so.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // Same store intent and error toast as the five-star row, so either control leads to the
        // rating page.
        btnRateUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        userPremium = mprefs.getString(Constant.USER_PREMIUM, "");

        homeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success goes to the booking's details with TYPE "appointment". Any other code
                // goes to the main screen. Either way this screen finishes so it is not left on
                // the back stack.
                if (msgCode == 0) {
                    Intent intent = new Intent(AppointmentConfirmActivity.this, AppointmentHistoryDetails.class);
                    intent.putExtra("BookID", confirm_ID);
                    intent.putExtra("TYPE", "appointment");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(AppointmentConfirmActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen. The booking details for confirm_ID are
        // then opened in its place, whatever msgCode was.
        super.onBackPressed();
        finish();
        Intent intent = new Intent(AppointmentConfirmActivity.this, AppointmentHistoryDetails.class);
        intent.putExtra("BookID", confirm_ID);
        intent.putExtra("TYPE", "appointment");
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow reuses onBackPressed, so it navigates the same way as the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
