/*
 * Starts an "invite" request as soon as the screen is created, or first shows a retry dialog that
 * cannot be dismissed when offline. On a success code, the response message becomes the text of an
 * ACTION_SEND chooser; otherwise the message is shown in a toast. Every response path ends in
 * finish(), as does any failure not caused by cancel, so the screen lasts for one request.
 * onDestroy cancels the stored call.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.InviteModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the invite text and hands it to the share sheet, then closes.
 */
public class InviteActivity extends AppCompatActivity {

    Toolbar toolbar;
    ProgressBar pbdload;
    Global global;
    /**
     * Kept so onDestroy can cancel the request if it is still pending.
     */
    Call<InviteModel> call;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        Global.initializeInstance(this);
        global = Global.getInstance();
        pbdload = findViewById(R.id.pbdload);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Invite");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The network is checked once at creation; offline, nothing is requested until the retry
        // button finds a connection.
        if (global.isNetworkAvailable()) {
            InviteCall();
        } else {
            retryInternet();
        }
    }

    /**
     * If a connection never comes, the screen stays on this dialog, because back and outside
     * touches cannot close it.
     */
    public void retryInternet() {
        final Dialog dialog = new Dialog(InviteActivity.this);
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
                    InviteCall();
                } else {
                    Toast.makeText(InviteActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    private void InviteCall() {
        pbdload.setVisibility(View.VISIBLE);
        // The only argument is the action name "invite".
        call = ApiClient.getClient().create(HEALTHApi.class).InviteAPI("invite");
        call.enqueue(new Callback<InviteModel>() {
            @Override
            public void onResponse(Call<InviteModel> call, Response<InviteModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // A null body throws here and is caught, and the screen still closes after the
                    // try block.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, response.body().getMessage());
                        // finish() runs right after startActivity, so this activity does not wait
                        // for the user to pick a target or share.
                        startActivity(Intent.createChooser(share, "Invite via"));
                    } else {
                        Toast.makeText(InviteActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after a success code, an error code or a caught exception alike.
                finish();
            }

            @Override
            public void onFailure(Call<InviteModel> call, Throwable t) {
                // A canceled call comes from onDestroy, where the activity is already going away,
                // so it is ignored.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    Toast.makeText(InviteActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
