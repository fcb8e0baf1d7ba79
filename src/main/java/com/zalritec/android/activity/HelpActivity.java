/*
 * Collects a name, email, phone and message, checks them in order, and sends them through the
 * Retrofit client as a "help" request. The submit click copies the trimmed field text into the
 * name, email, phone and message fields, and HelpCall later reads those fields. Without a network,
 * a retry dialog that cannot be dismissed calls HelpCall once a connection is back. While the
 * request runs, a progress bar replaces the form. A success code closes the screen, and any other
 * outcome brings the form back. The pending call is stored so onDestroy can cancel it.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextInputEditText etCname, etCemail, etCphone, etCmessage;
    Button btnSubmitComplaint;
    ProgressBar pbdload;
    ScrollView helpScroll;
    Global global;
    /**
     * Replaced on each HelpCall and kept so onDestroy can cancel the latest request.
     */
    Call<HelpModel> call;

    /**
     * Written by the submit click and read by HelpCall, so a retry from the dialog sends the
     * values from the click that passed validation.
     */
    String name = "", email = "", phone = "", message = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // initializeInstance runs before getInstance, the order kept by each activity here that
        // uses Global.
        Global.initializeInstance(this);
        global = Global.getInstance();
        getWindow().getDecorView().setBackgroundResource(R.drawable.bgnewapp);
        // Binds the views that the click listener and HelpCall use, so it must run before a click
        // can arrive.
        init();

        btnSubmitComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(HelpActivity.this);
                name = etCname.getText().toString().trim();
                email = etCemail.getText().toString().trim();
                phone = etCphone.getText().toString().trim();
                message = etCmessage.getText().toString().trim();
                // Checks run in form order and only the first failure is shown; for example, an
                // empty name together with a short phone shows just "Enter name!".
                if (name.isEmpty()) {
                    Toast.makeText(HelpActivity.this, "Enter name!", Toast.LENGTH_SHORT).show();
                } else if (email.isEmpty()) {
                    Toast.makeText(HelpActivity.this, "Enter email!", Toast.LENGTH_SHORT).show();
                } else if (phone.length() < 10) {
                    Toast.makeText(HelpActivity.this, "Enter phone!", Toast.LENGTH_SHORT).show();
                } else if (message.isEmpty()) {
                    Toast.makeText(HelpActivity.this, "Enter message!", Toast.LENGTH_SHORT).show();
                } else if (global.isNetworkAvailable()) {
                    HelpCall();
                } else {
                    retryInternet();
                }
            }
        });
    }

    private void init() {
        etCname = findViewById(R.id.etCname);
        etCemail = findViewById(R.id.etCemail);
        etCphone = findViewById(R.id.etCphone);
        etCmessage = findViewById(R.id.etCmessage);
        btnSubmitComplaint = findViewById(R.id.btnSubmitComplaint);
        pbdload = findViewById(R.id.pbdload);
        helpScroll = findViewById(R.id.helpScroll);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Help");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Back and outside touches are disabled, so only the retry button closes this dialog, and only
     * when a network is available. Each call builds a new dialog.
     */
    public void retryInternet() {
        final Dialog dialog = new Dialog(HelpActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet = dialog.findViewById(R.id.btnRetryinternet);
        btnRetryinternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    HelpCall();
                } else {
                    Toast.makeText(HelpActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    private void HelpCall() {
        // The progress bar takes the form's place until a callback restores the form or the screen
        // closes.
        pbdload.setVisibility(View.VISIBLE);
        helpScroll.setVisibility(View.GONE);
        // The first argument is the action name "help"; the other four are the fields stored by
        // the last valid submit.
        call = ApiClient.getClient().create(HEALTHApi.class).HelpAPI("help", name, email, phone, message);
        call.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // The server message is shown before the code is checked; a null body throws
                    // here, and the catch below shows the form again.
                    Toast.makeText(HelpActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    // A msgcode of "0", compared ignoring case, counts as success and closes the
                    // screen; any other code leaves the user on the form.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        finish();
                    } else {
                        helpScroll.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    helpScroll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                // Cancelling from onDestroy also ends in onFailure; skipping that case avoids a
                // toast and view changes on a screen being destroyed.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    Toast.makeText(HelpActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (helpScroll != null) {
                        helpScroll.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // call stays null if no request was ever made.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            global.hideKeyboard(this);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
