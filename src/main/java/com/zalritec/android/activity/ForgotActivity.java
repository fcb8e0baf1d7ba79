/*
 * Collects an email or mobile number and asks the server to start a password reset. A submit tap
 * checks that the trimmed input has at least two characters, then calls ForgotCall directly or,
 * when offline, through a retry dialog. ForgotCall hides the form behind a progress bar. A success
 * code clears the task and opens SigninActivity; any other reply or error shows a message and
 * brings the form back. onDestroy cancels a pending request.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ForgotActivity extends AppCompatActivity
{
    Toolbar toolbar;

    TextInputEditText useremailEdt;

    TextView tvSubmitNewPassword;

    /**
     * Trimmed input, set on each submit tap before ForgotCall reads it; the retry dialog sends the
     * last value set.
     */
    String email="";

    Global global;

    SharedPreferences mprefs;

    ProgressBar preload;

    ScrollView scrollForgot;

    /**
     * Pending request, kept so that onDestroy can cancel it.
     */
    Call<HelpModel> call;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgorpwd);
        Global.initializeInstance(this);
        global = Global.getInstance();
        getWindow().getDecorView().setBackgroundResource(R.drawable.bgnewapp);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        init();

        // The toolbar is bound here, after init, and installed as the action bar with an up arrow.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Forgot Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvSubmitNewPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                global.hideKeyboard(ForgotActivity.this);
                email=useremailEdt.getText().toString().trim();

                // Any trimmed input shorter than two characters is refused: "a" shows the toast
                // and "ab" goes on. No email or phone format is checked.
                if (email.isEmpty() || email.equalsIgnoreCase("") || email.length() < 2)
                {
                    Toast.makeText(ForgotActivity.this,"Enter email/mobile!",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (global.isNetworkAvailable())
                    {
                        ForgotCall();
                    }
                    else
                    {
                        retryInternet();
                    }
                }
            }
        });
    }

    private void init()
    {
        tvSubmitNewPassword = findViewById(R.id.tvSubmitnewpassword);
        useremailEdt = findViewById(R.id.useremailEdt);
        scrollForgot = findViewById(R.id.scrollForgot);
        preload=findViewById(R.id.pbdload);
    }


    /**
     * Opens a dialog that neither back nor an outside tap can close. Its button retries only when
     * the network is back; otherwise it toasts and the dialog stays open.
     */
    public void retryInternet()
    {
        final Dialog dialog=new Dialog(ForgotActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet=dialog.findViewById(R.id.btnRetryinternet);
        btnRetryinternet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (global.isNetworkAvailable())
                {
                    dialog.dismiss();
                    ForgotCall();
                }
                else
                {
                    Toast.makeText(ForgotActivity.this,"no internet",Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();

    }

    /**
     * Sends the action name and email. The scroll view is set GONE, so only the progress bar shows
     * until a callback makes the form visible again.
     */
    private void ForgotCall()
    {
        preload.setVisibility(View.VISIBLE);
        scrollForgot.setVisibility(View.GONE);
        call= ApiClient.getClient().create(HEALTHApi.class).ForgotAPI("forgot_password",email);

        call.enqueue(new Callback<HelpModel>()
        {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response)
            {
                // Hidden first so that the progress bar goes away on every reply path, including
                // the catch.
                preload.setVisibility(View.GONE);
                try
                {
                    if (response.body().getMsgcode().equalsIgnoreCase("0"))
                    {
                        Toast.makeText(ForgotActivity.this,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(getApplicationContext(), SigninActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // setFlags overwrites the flag added above, leaving NEW_TASK with
                        // CLEAR_TASK. These clear the existing task, this screen included, so
                        // sign-in becomes the only screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        // Slide transition for the switch to the sign-in screen.
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    else
                    {
                        Toast.makeText(ForgotActivity.this,response.body().getMessage(),Toast.LENGTH_SHORT).show();
                        scrollForgot.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e)
                {
                    // An HTTP error (null body) or a reply without a code: the form comes back,
                    // as on a network failure.
                    e.printStackTrace();
                    Toast.makeText(ForgotActivity.this,"Error Occured. try after some time.",Toast.LENGTH_SHORT).show();
                    scrollForgot.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t)
            {
                try
                {
                    t.printStackTrace();
                    // A call cancelled by onDestroy also arrives here; skipping it avoids a toast
                    // and view changes after the screen is gone.
                    if (!call.isCanceled())
                    {
                        t.printStackTrace();
                        Toast.makeText(ForgotActivity.this,"Error Occured. try after some time.",Toast.LENGTH_SHORT).show();

                        if (preload !=null)
                        {
                            preload.setVisibility(View.GONE);
                        }
                        if (scrollForgot !=null)
                        {
                            scrollForgot.setVisibility(View.VISIBLE);
                        }

                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Hides the keyboard, then finishes this screen directly; the up arrow in
        // onOptionsItemSelected takes the same path.
        global.hideKeyboard(this);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling sends the pending request to onFailure with isCanceled true, which that
        // callback ignores.
        if (call!=null)
        {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()==android.R.id.home)
        {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
