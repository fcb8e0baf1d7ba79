/*
 * One screen holds a sign-in form and a register form, and showRegister switches between them by
 * swapping the two layouts' visibility and the toolbar title. Each submit button checks its own
 * fields, copies the trimmed text into the matching string fields, then calls SignCall directly,
 * or through the retry dialog when offline. SignCall chooses the register or login request from
 * whichever layout is visible when it runs. Both requests answer with a RegisterModel. On a
 * success code, the user's details go to shared preferences, the "Verify" flag is set through
 * Global, and MainActivity starts in a cleared task. Otherwise the form comes back.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.RegisterModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextInputEditText etName, etPassword, etRegName, etRegPhone, etRegEmail, etRegCity, etRegPincode, etRegPassword, etRegAge;
    Button btnSignin, btnRegister;
    TextView tvForgot, tvRegister, tvSignin;
    LinearLayout signinLin, registerLin;
    ProgressBar pbdload;
    ScrollView scroll;
    /**
     * The Constant.PREFS_NAME preferences file, where a successful response stores the user's
     * details.
     */
    SharedPreferences mprefs;
    Global global;
    /**
     * Login and register share this one field because both answer with RegisterModel; it holds the
     * latest request for onDestroy to cancel.
     */
    Call<RegisterModel> call;

    /**
     * Written by the two submit clicks and read by SignCall; login and register values live in
     * separate fields, so switching forms does not mix them.
     */
    String name = "", password = "", regName = "", regPhone = "", regEmail = "", regCity = "", regPincode = "", regPassword = "", regAge = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        Global.initializeInstance(this);
        global = Global.getInstance();
        getWindow().getDecorView().setBackgroundResource(R.drawable.bgnewapp);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        init();

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(SigninActivity.this);
                name = etName.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                // Sign-in takes an email or mobile in one field and only checks that it and the
                // password are non-empty; the first missing one is reported.
                if (name.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter email/mobile!", Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter password!", Toast.LENGTH_SHORT).show();
                } else if (global.isNetworkAvailable()) {
                    SignCall();
                } else {
                    retryInternet();
                }
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                global.hideKeyboard(SigninActivity.this);
                regName = etRegName.getText().toString().trim();
                regPhone = etRegPhone.getText().toString().trim();
                regEmail = etRegEmail.getText().toString().trim();
                regCity = etRegCity.getText().toString().trim();
                regPincode = etRegPincode.getText().toString().trim();
                regPassword = etRegPassword.getText().toString().trim();
                regAge = etRegAge.getText().toString().trim();
                // Fields are checked in form order; phone needs at least 10 characters after
                // trimming and the rest only need to be non-empty. For example, name "A" with
                // phone "98765" stops at "Enter phone!", even if later fields are empty.
                if (regName.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter name!", Toast.LENGTH_SHORT).show();
                } else if (regPhone.length() < 10) {
                    Toast.makeText(SigninActivity.this, "Enter phone!", Toast.LENGTH_SHORT).show();
                } else if (regEmail.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter email!", Toast.LENGTH_SHORT).show();
                } else if (regCity.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter city!", Toast.LENGTH_SHORT).show();
                } else if (regPincode.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter pincode!", Toast.LENGTH_SHORT).show();
                } else if (regPassword.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter password!", Toast.LENGTH_SHORT).show();
                } else if (regAge.isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Enter age!", Toast.LENGTH_SHORT).show();
                } else if (global.isNetworkAvailable()) {
                    // Both buttons call the same SignCall; the visible layout, not the button
                    // pressed, decides between register and login.
                    SignCall();
                } else {
                    retryInternet();
                }
            }
        });
        tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninActivity.this, ForgotActivity.class));
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegister(true);
            }
        });
        tvSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegister(false);
            }
        });
    }

    private void init() {
        etName = findViewById(R.id.etName);
        etPassword = findViewById(R.id.etPassword);
        etRegName = findViewById(R.id.etRegName);
        etRegPhone = findViewById(R.id.etRegPhone);
        etRegEmail = findViewById(R.id.etRegEmail);
        etRegCity = findViewById(R.id.etRegCity);
        etRegPincode = findViewById(R.id.etRegPincode);
        etRegPassword = findViewById(R.id.etRegPassword);
        etRegAge = findViewById(R.id.etRegAge);
        btnSignin = findViewById(R.id.btnSignin);
        btnRegister = findViewById(R.id.btnRegister);
        tvForgot = findViewById(R.id.tvForgot);
        tvRegister = findViewById(R.id.tvRegister);
        tvSignin = findViewById(R.id.tvSignin);
        signinLin = findViewById(R.id.signinLin);
        registerLin = findViewById(R.id.registerLin);
        pbdload = findViewById(R.id.pbdload);
        scroll = findViewById(R.id.scroll);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Sign In");
        // No up arrow or onOptionsItemSelected is set here, so onBackPressed is the only way back
        // out of this screen.
        setSupportActionBar(toolbar);
    }

    /**
     * Keeps exactly one of the two layouts visible; SignCall and onBackPressed read registerLin's
     * visibility to tell which form is active.
     */
    private void showRegister(boolean register) {
        signinLin.setVisibility(register ? View.GONE : View.VISIBLE);
        registerLin.setVisibility(register ? View.VISIBLE : View.GONE);
        getSupportActionBar().setTitle(register ? "Register" : "Sign In");
    }

    /**
     * The dialog blocks form switching while it is up, so the retried SignCall sends the same form
     * the user submitted.
     */
    public void retryInternet() {
        final Dialog dialog = new Dialog(SigninActivity.this);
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
                    SignCall();
                } else {
                    Toast.makeText(SigninActivity.this, "no internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Signs in, or registers when the register form is shown; both answer with the user, who is
     * then signed in the same way.
     */
    private void SignCall() {
        pbdload.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.GONE);
        HEALTHApi service = ApiClient.getClient().create(HEALTHApi.class);
        // A visible register layout means the register form is active; otherwise the login values
        // are sent.
        if (registerLin.getVisibility() == View.VISIBLE) {
            call = service.RegisterAPI("register", regName, regPhone, regEmail, regCity, regPincode, regPassword, regAge);
        } else {
            call = service.LoginAPI("login", name, password);
        }
        call.enqueue(new Callback<RegisterModel>() {
            @Override
            public void onResponse(Call<RegisterModel> call, Response<RegisterModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // A null body makes the next line throw, and the catch then shows the form
                    // again without a toast.
                    RegisterModel user = response.body();
                    // A msgcode of "0", compared ignoring case, is success for both login and
                    // register.
                    if (user.getMsgcode().equalsIgnoreCase("0")) {
                        SharedPreferences.Editor editor = mprefs.edit();
                        // Each value is copied from the response under its Constant key and saved
                        // in one apply().
                        editor.putString(Constant.USER_ID, user.getUserID());
                        editor.putString(Constant.USER_NAME, user.getName());
                        editor.putString(Constant.USER_EMAIL, user.getEmail());
                        editor.putString(Constant.USER_MOBILE, user.getPhone());
                        editor.putString(Constant.USER_IMAGE, user.getImage());
                        editor.putString(Constant.USER_CITY, user.getCity());
                        editor.putString(Constant.USER_GENDER, user.getGender());
                        editor.apply();
                        // SplashActivity reads "Verify" to send later launches straight to
                        // MainActivity.
                        global.setPrefBoolean("Verify", true);
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this activity and everything below it,
                        // so back from MainActivity cannot return here, and no finish() is needed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // The server's own message is shown and the form returns for correction.
                        Toast.makeText(SigninActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                        scroll.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    scroll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<RegisterModel> call, Throwable t) {
                // Cancels made in onDestroy are ignored, so no toast or view change happens while
                // the screen is destroyed.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    Toast.makeText(SigninActivity.this, "Error Occured. try after some time.", Toast.LENGTH_SHORT).show();
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    if (scroll != null) {
                        scroll.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back on the register form returns to sign-in instead of leaving the screen.
        if (registerLin.getVisibility() == View.VISIBLE) {
            showRegister(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // call is null if no request was ever made.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }
}
