/*
 * Lets a signed-in user change their password. The button handler trims both fields and requires
 * each to be at least 6 characters. It then either sends the request or, when offline, opens a
 * retry dialog that sends it once the network returns. ChangePassCall posts the stored user id
 * with both passwords and hides the form behind a progress bar until a reply arrives. A msgcode of
 * "0" clears the stored preferences and restarts at SigninActivity; other outcomes show the server
 * message and restore the form.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    TextInputEditText useroldPass, usernewPass;
    ProgressBar pbdload;
    ScrollView scroll;
    SharedPreferences mprefs;
    Global global;
    TextView tvChnaePassword;
    Toolbar toolbar;
    /**
     * Holds the latest request so onDestroy can cancel it.
     */
    Call<HelpModel> call;

    /**
     * The passwords are captured from the fields on each button press and reused by
     * ChangePassCall, including when it is resent from the retry dialog.
     */
    String currentPass = "", newPass = "", strUserId = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        Global.initializeInstance(this);
        global = Global.getInstance();
        getWindow().getDecorView().setBackgroundResource(R.drawable.bgnewapp);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        init();
        // Read once here; an empty string is sent if no user id was saved.
        strUserId = mprefs.getString(Constant.USER_ID, "");
        tvChnaePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(ChangePasswordActivity.this);
                currentPass = useroldPass.getText().toString().trim();
                newPass = usernewPass.getText().toString().trim();
                // Checks run in order and stop at the first failure, so a short current password
                // is reported before the new one is examined. For example, "abc12" (5 characters)
                // is rejected and "abc123" passes.
                if (currentPass.length() < 6) {
                    Toast.makeText(ChangePasswordActivity.this, "password must be more than 4 character!", Toast.LENGTH_SHORT).show();
                    return;
                } else if (newPass.length() < 6) {
                    Toast.makeText(ChangePasswordActivity.this, "New password must be more than 4 character!", Toast.LENGTH_SHORT).show();
                    return;
                } else if (global.isNetworkAvailable()) {
                    ChangePassCall();
                } else {
                    retryInternet();
                }
            }
        });
    }

    private void init() {
        usernewPass = findViewById(R.id.usernewPass);
        useroldPass = findViewById(R.id.useroldPass);
        scroll = findViewById(R.id.scroll);
        pbdload = findViewById(R.id.pbdload);
        tvChnaePassword = findViewById(R.id.tvChnaePassword);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Change Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void ChangePassCall() {
        // The form stays hidden while the request runs; each outcome other than success or
        // cancellation shows it again.
        pbdload.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.GONE);
        call = ApiClient.getClient().create(HEALTHApi.class).ChangePassAPI("change_password", strUserId, "change_password", currentPass, newPass);
        call.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // A null body (Retrofit gives none for error status codes) throws inside the
                    // try and falls to the catch, which restores the form.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        Toast.makeText(ChangePasswordActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        // On success the saved session data is cleared, so the user must sign in
                        // again with the new password.
                        global.setPrefBoolean("Verify", false);
                        SharedPreferences.Editor editor = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE).edit();
                        editor.clear();
                        editor.apply();
                        finish();
                        Intent intent = new Intent(getApplicationContext(), SigninActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the whole existing task, so pressing back
                        // from the sign-in screen cannot return to signed-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        scroll.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    scroll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                try {
                    t.printStackTrace();
                    // Cancelling from onDestroy also ends up here, and skipping cancelled calls
                    // avoids a toast and view updates on a screen being torn down.
                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        Toast.makeText(ChangePasswordActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
                        if (pbdload != null) {
                            pbdload.setVisibility(View.GONE);
                        }
                        if (scroll != null) {
                            scroll.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void retryInternet() {
        // The dialog cannot be closed by back or an outside tap. It goes away only after a retry
        // finds a network, and the request is then resent with the values already captured.
        final Dialog dialog = new Dialog(ChangePasswordActivity.this);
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
                    ChangePassCall();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        Log.e("destroydone", "yes");
        // A cancelled call is reported to onFailure, which sees isCanceled() and does nothing, so
        // no reply touches the destroyed activity.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar up arrow acts as back.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
