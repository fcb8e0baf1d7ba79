package com.zalritec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import clinicserver.ClinicServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server once, points the app at it through the proxy setting, and gives each test a fresh Global. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClinicTestBase {

    protected static ClinicServer server;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = ClinicServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        server.failing.clear();
        server.dropping.clear();
        Field instance = Global.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive from the network. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    private static int users;

    /** Registers a new user on the server and stores it as SigninActivity does; returns the user. */
    protected static ClinicServer.User signIn() {
        users++;
        ClinicServer.User user = server.register("Test User " + users, "98765" + (10000 + users),
                "user" + users + "@mail.example", "secret");
        app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constant.USER_ID, user.id).putString(Constant.USER_NAME, user.name)
                .putString(Constant.USER_EMAIL, user.email).putString(Constant.USER_MOBILE, user.phone).commit();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("Verify", true).commit();
        return user;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Books an online consultation for the user through the server's appointment view; returns its id. */
    protected static String book(ClinicServer.User user, String doctorID) throws Exception {
        URL url = new URL(ClinicServer.BASE + "index.php?view=appointment&booking_type1=online&booking_type2=video&userID="
                + user.id + "&doctorID=" + doctorID);
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class).get("appointmentID").getAsString();
        }
    }

    /** Lays the list out on a phone-sized screen and returns the row view at the position. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Scrolls a short list down to its end, as a user does to reach the next page. */
    protected static void scrollToEnd(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, 100000);
    }

    /** Picasso shows a loaded photo as its own drawable; placeholders and the layout's icon are plain. */
    protected static boolean showsPhoto(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) view(activity, id)).setText(value);
    }

    /** Waits for the activity to start another screen (answers arrive from the network) and returns its intent. */
    protected static Intent waitForStart(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }
}
