package com.zalritec.android.activity;

import android.content.Intent;

import com.zalritec.android.ClinicTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends ClinicTestBase {

    @Test
    public void splashWithNobodySignedInOpensSignIn() {
        SplashActivity splash = start(SplashActivity.class);
        Intent next = nextStarted(splash);
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
    }
}
