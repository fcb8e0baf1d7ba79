/*
 * Covers app entry: splash routing, sign-in by phone or email, registration, the forgot-password
 * request and sign-out from the drawer. Accounts are created directly on the test server with
 * server.register. Results are read from started intents, toasts, the app's named preferences and
 * the "Verify" flag in the default preferences.
 */
package com.zalritec.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends ClinicTestBase {

    @Test
    public void splashWithNobodySignedInOpensSignIn() {
        // With no session stored, the splash routes to sign-in.
        SplashActivity splash = start(SplashActivity.class);
        Intent next = nextStarted(splash);
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashSignedInOpensMainAndExitClosesAtOnce() {
        signIn();
        assertEquals(MainActivity.class.getName(), nextStarted(start(SplashActivity.class)).getComponent().getClassName());
        // The EXIT extra makes the splash finish at once, without starting anything.
        SplashActivity exit = start(SplashActivity.class, new Intent(app(), SplashActivity.class).putExtra("EXIT", true));
        assertTrue(exit.isFinishing());
        assertNull(nextStarted(exit));
    }

    @Test
    public void signInStoresTheUserAndOpensMain() throws Exception {
        ClinicServer.User user = server.register("Sign In User", "9811100001", "signin@mail.example", "pass123");
        SigninActivity signin = start(SigninActivity.class);
        // The phone number serves as the login here, while the wrong-password test signs in with
        // the email.
        type(signin, R.id.etName, user.phone);
        type(signin, R.id.etPassword, "pass123");
        view(signin, R.id.btnSignin).performClick();
        // Waits for the start that follows the server's reply, since the sign-in request does not
        // finish during the click.
        Intent next = waitForStart(signin);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(user.id, prefs.getString(Constant.USER_ID, ""));
        assertEquals("signin@mail.example", prefs.getString(Constant.USER_EMAIL, ""));
        // Verify is read with a default of false, so the check passes only if sign-in wrote true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        server.register("Wrong Pass User", "9811100002", "wrongpass@mail.example", "right1");
        SigninActivity signin = start(SigninActivity.class);
        type(signin, R.id.etName, "wrongpass@mail.example");
        type(signin, R.id.etPassword, "wrong1");
        view(signin, R.id.btnSignin).performClick();
        // String.valueOf turns the toast's CharSequence into a String, so equals compares the text
        // itself, and no toast gives "null" instead of a match.
        waitFor(() -> "Wrong password. Please try again.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(nextStarted(signin));
        // A rejected sign-in starts nothing and leaves Verify unset or false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", false));
    }

    @Test
    public void registerCreatesTheAccountAndSignsIn() throws Exception {
        SigninActivity signin = start(SigninActivity.class);
        // tvRegister opens the registration form inside the same SigninActivity.
        view(signin, R.id.tvRegister).performClick();
        fillRegister(signin, "New Patient", "9822200001");
        view(signin, R.id.btnRegister).performClick();
        assertEquals(MainActivity.class.getName(), waitForStart(signin).getComponent().getClassName());
        // The new account's id is taken from the saved session and looked up on the server to
        // confirm the form fields were sent.
        String id = app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).getString(Constant.USER_ID, "");
        ClinicServer.User user = server.users.get(id);
        assertEquals("New Patient", user.name);
        assertEquals("Pune", user.city);
        assertEquals("411001", user.pincode);
        assertEquals("34", user.age);
    }

    @Test
    public void registerChecksEmptyNameAndShortPhoneBeforeSending() {
        SigninActivity signin = start(SigninActivity.class);
        view(signin, R.id.tvRegister).performClick();
        // Snapshot of the user count: neither invalid submission may reach the server.
        int users = server.users.size();
        fillRegister(signin, "", "9822200002");
        view(signin, R.id.btnRegister).performClick();
        assertEquals("Enter name!", ShadowToast.getTextOfLatestToast());
        // A five-digit phone is rejected with "Enter phone!".
        fillRegister(signin, "Short Phone", "98222");
        view(signin, R.id.btnRegister).performClick();
        assertEquals("Enter phone!", ShadowToast.getTextOfLatestToast());
        assertEquals(users, server.users.size());
    }

    @Test
    public void forgotPasswordSendsTheResetAndReturnsToSignIn() throws Exception {
        server.register("Forgot User", "9833300001", "forgot@mail.example", "pass123");
        SigninActivity signin = start(SigninActivity.class);
        view(signin, R.id.tvForgot).performClick();
        Intent intent = nextStarted(signin);
        ForgotActivity forgot = start(ForgotActivity.class, intent);
        // The reset is requested by phone, and the toast names the email registered for that
        // phone.
        type(forgot, R.id.useremailEdt, "9833300001");
        view(forgot, R.id.tvSubmitnewpassword).performClick();
        assertEquals(SigninActivity.class.getName(), waitForStart(forgot).getComponent().getClassName());
        assertEquals("Instructions to reset your password have been sent to forgot@mail.example.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedForgotRequestBringsTheFormBack() throws Exception {
        // With forgot_password failing, the form scroll must reappear with the generic error
        // toast.
        server.failing.add("forgot_password");
        ForgotActivity forgot = start(ForgotActivity.class);
        type(forgot, R.id.useremailEdt, "9833300001");
        view(forgot, R.id.tvSubmitnewpassword).performClick();
        waitFor(() -> view(forgot, R.id.scrollForgot).getVisibility() == View.VISIBLE);
        assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerSignOutClearsTheSessionAndOpensSignIn() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        NavigationView nav = (NavigationView) view(main, R.id.nav_view);
        // Triggers the drawer's logout item directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SigninActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        // Verify is read with a default of true, so the check passes only if sign-out wrote false;
        // the named preferences must be fully cleared.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", true));
        assertTrue(app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private static void fillRegister(SigninActivity signin, String name, String phone) {
        type(signin, R.id.etRegName, name);
        type(signin, R.id.etRegPhone, phone);
        type(signin, R.id.etRegEmail, phone + "@mail.example");
        type(signin, R.id.etRegCity, "Pune");
        type(signin, R.id.etRegPincode, "411001");
        type(signin, R.id.etRegPassword, "pass123");
        type(signin, R.id.etRegAge, "34");
    }
}
