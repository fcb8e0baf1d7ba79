/*
 * Sends the user to MainActivity when the "Verify" preference is true, otherwise to
 * SigninActivity, then finishes so it leaves the back stack.
 */
package com.zalritec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zalritec.android.util.Global;

public class SplashActivity extends AppCompatActivity {

    Global global;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity's double back starts this screen with EXIT to close the app.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        Global.initializeInstance(this);
        global = Global.getInstance();
        // SigninActivity sets "Verify" to true after a successful login or register; when it is
        // unset, false is used.
        if (global.getPrefBoolean("Verify", false)) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(SplashActivity.this, SigninActivity.class));
        }
        finish();
    }
}
