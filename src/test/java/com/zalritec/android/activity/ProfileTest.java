/*
 * Exercises the user profile area: the UsernewActivity hub and its premium variant, editing the
 * profile, changing the password, and the error path when the server fails. The profile edit picks
 * a gallery photo, sends it through the cropper and uploads it. A fake gallery ContentProvider and
 * a registered gallery activity entry let the image pick finish under Robolectric. Sign-out is
 * checked two ways: the "Verify" flag in the default preferences is false, and the app's named
 * preferences are empty.
 */
package com.zalritec.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ClinicTestBase {

    /** The gallery's media provider: answers the DATA column of the picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before any query. Every query returns one row with this path whatever
         * the uri or selection, so any picked image uri resolves to the same file.
         */
        static String path;

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * Writes are not supported: insert yields null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void hubShowsTheUserAndOpensEachRowAndSignsOut() {
        ClinicServer.User user = signIn();
        UsernewActivity hub = start(UsernewActivity.class);
        assertEquals(user.name, text(hub, R.id.userName));
        assertEquals(user.phone, text(hub, R.id.userMobile));
        // The two arrays pair up by index: each hub row must open the screen at the same index,
        // for example feedbackRelative opens PremiumAppointmentHistoryActivity.
        int[] rows = {R.id.profRelative, R.id.appointmentRelative, R.id.announcementRelative, R.id.changepassRelative,
                R.id.helpRelative, R.id.feedbackRelative};
        Class<?>[] screens = {UserProfileActivity.class, AppointmentHistoryActivity.class, NotificationActivity.class,
                ChangePasswordActivity.class, HelpActivity.class, PremiumAppointmentHistoryActivity.class};
        for (int i = 0; i < rows.length; i++) {
            view(hub, rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(hub).getComponent().getClassName());
        }
        // Tapping the avatar shows a dialog holding the enlarged image view.
        view(hub, R.id.imgUserProfile).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imgDisplay).isShown());

        view(hub, R.id.userLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains posted work on the main looper, so whatever the positive button scheduled has run
        // before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent signin = nextStarted(hub);
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // Verify is read with a default of true, so the check passes only if it was written as
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", true));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void premiumMembersGetThePremiumHubFromTheDrawer() throws Exception {
        ClinicServer.User user = signIn();
        // The user's type is changed on the server before MainActivity starts. The wait runs until
        // the premium flag lands in the named preferences, after which the drawer header opens the
        // premium hub.
        server.users.get(user.id).type = "Premium";
        MainActivity main = start(MainActivity.class);
        waitFor(() -> "Premium".equals(prefs().getString(Constant.USER_PREMIUM, "")));
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Intent hub = nextStarted(main);
        assertEquals(PremiumMemberProfile.class.getName(), hub.getComponent().getClassName());
        PremiumMemberProfile premium = start(PremiumMemberProfile.class, hub);
        assertEquals(user.phone, text(premium, R.id.userMobile));
        // In the premium hub, the feedback row also opens the premium appointment history.
        view(premium, R.id.feedbackRelative).performClick();
        assertEquals(PremiumAppointmentHistoryActivity.class.getName(), nextStarted(premium).getComponent().getClassName());
    }

    @Test
    public void editProfileUploadsTheCroppedGalleryPhotoAndTheFields() throws Exception {
        ClinicServer.User user = signIn();
        // Storage permissions are granted up front for the gallery pick and the crop.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // A real 300 by 200 PNG is written to the cache dir, so the cropper has a decodable image
        // to read.
        File png = new File(app().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Gallery.path = png.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("media");

        UserProfileActivity profile = start(UserProfileActivity.class);
        waitFor(() -> user.phone.equals(text(profile, R.id.edtMobile)));
        view(profile, R.id.imgChangeImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult picked = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(2, picked.requestCode);
        // The picked uri resolves through Gallery to the PNG path. After that the profile starts
        // the cropper for result, which the wait below picks up.
        shadowOf(profile).receiveResult(picked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // setup runs the cropper through its lifecycle. Its result intent and code are then handed
        // back to the profile as if it had returned.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);

        type(profile, R.id.edtName, "Asha Rao");
        type(profile, R.id.edtAdd1, "4 Lake Road");
        type(profile, R.id.edtCity, "Pune");
        type(profile, R.id.edtPincode, "411001");
        type(profile, R.id.edtAge, "34");
        view(profile, R.id.genderFemale).performClick();
        view(profile, R.id.etdateofbirth).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the stored date reads 12-05-1990.
        date.updateDate(1990, 4, 12);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the date callback posted by the positive button before the form is submitted.
        ShadowLooper.idleMainLooper();
        view(profile, R.id.btnUpdateData).performClick();

        // Waits for the server's user record to get an image path; the saved fields are then
        // compared as one string joined by bars.
        waitFor(() -> !user.image.isEmpty());
        assertEquals("Asha Rao|4 Lake Road|Pune|411001|34|female|12-05-1990", user.name + "|" + user.address + "|"
                + user.city + "|" + user.pincode + "|" + user.age + "|" + user.gender + "|" + user.bdate);
        // Uploads are keyed by the last path segment of the stored image path. The uploaded bytes
        // must equal the cropped file, whose location comes from the cropper's RESULT_URI extra.
        String upload = user.image.substring(user.image.lastIndexOf('/') + 1);
        File croppedFile = new File(((Uri) cropped.getParcelableExtra("com.theartofdev.edmodo.cropper.RESULT_URI")).getPath());
        assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), server.uploads.get(upload));
        // The new image path must also reach the local preferences before the hub is reopened with
        // TYPE UPDATE_PROFILE.
        waitFor(() -> user.image.equals(prefs().getString(Constant.USER_IMAGE, "")));
        Intent next = nextStarted(profile);
        assertEquals(UsernewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("UPDATE_PROFILE", next.getStringExtra("TYPE"));
    }

    @Test
    public void changePasswordSignsOutWithTheNewPassword() throws Exception {
        ClinicServer.User user = signIn();
        ChangePasswordActivity screen = start(ChangePasswordActivity.class);
        // "secret" is the signed-in user's current password, as the wrong-password test confirms
        // through user.pass.
        type(screen, R.id.useroldPass, "secret");
        type(screen, R.id.usernewPass, "better-secret");
        view(screen, R.id.tvChnaePassword).performClick();
        // On success the screen finishes. Then the server holds the new password, sign-in is
        // started and the session is cleared.
        waitFor(screen::isFinishing);
        assertEquals("better-secret", user.pass);
        assertEquals(SigninActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", true));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void aWrongCurrentPasswordKeepsTheUserSignedIn() throws Exception {
        ClinicServer.User user = signIn();
        ChangePasswordActivity screen = start(ChangePasswordActivity.class);
        type(screen, R.id.useroldPass, "not-my-secret");
        type(screen, R.id.usernewPass, "better-secret");
        view(screen, R.id.tvChnaePassword).performClick();
        // On a rejected old password, the form scroll becomes visible again, the server keeps
        // "secret", and the user id stays in the session.
        waitFor(() -> view(screen, R.id.scroll).getVisibility() == View.VISIBLE);
        assertEquals("Your current password is not correct.", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", user.pass);
        assertFalse(screen.isFinishing());
        assertEquals(user.id, prefs().getString(Constant.USER_ID, ""));
    }

    @Test
    public void aFailingServerBringsTheProfileFormBackWithAMessage() throws Exception {
        ClinicServer.User user = signIn();
        UserProfileActivity profile = start(UserProfileActivity.class);
        waitFor(() -> user.phone.equals(text(profile, R.id.edtMobile)));
        type(profile, R.id.edtName, "Asha Rao");
        type(profile, R.id.edtAdd1, "4 Lake Road");
        type(profile, R.id.edtCity, "Pune");
        type(profile, R.id.edtPincode, "411001");
        type(profile, R.id.etdateofbirth, "12-05-1990");
        view(profile, R.id.genderFemale).performClick();
        // With change_profile failing, the form must come back with the error toast three times:
        // on submit, on opening a fresh form, and, after failures are cleared, with the same call
        // in server.dropping.
        server.failing.add("change_profile");
        formBack(() -> {
            view(profile, R.id.btnUpdateData).performClick();
            return profile;
        });
        // Opening a new form also calls change_profile, so it shows the same error.
        formBack(() -> start(UserProfileActivity.class));
        server.failing.clear();
        server.dropping.add("change_profile");
        formBack(() -> start(UserProfileActivity.class));
    }

    /** Runs the step that calls the server and waits for the form to come back with the error toast. */
    private static void formBack(Callable<UserProfileActivity> step) throws Exception {
        // Clears earlier toasts, so the check reads only the toast this step raised.
        ShadowToast.reset();
        UserProfileActivity profile = step.call();
        // The scroll container becomes visible again when the request ends, which is when the
        // toast is expected.
        waitFor(() -> view(profile, R.id.mainNesScroll).getVisibility() == View.VISIBLE);
        assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The app's named preferences file, where session values such as the user id and image path
     * are kept.
     */
    private static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
    }

}
