/*
 * Drives the signed-in dashboard against the shared fake ClinicServer. Each test signs in, starts
 * MainActivity and usually waits until the tile list holds as many items as server.tiles. It then
 * taps tiles, drawer items, the header, dialogs or the back key, and checks the next started
 * intent, a toast or the stored preferences. Tests that change a server field put it back in a
 * finally block, because the server object is static and shared by later tests.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends ClinicTestBase {

    /**
     * The dashboard stores the user's type in this private file under Constant.PREFS_NAME; the
     * sign-out test expects the file to be left empty.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The tiles arrive asynchronously, so this polls until the adapter count equals
     * server.tiles.size(). Rows, the banner and the profile popup are read only after this
     * returns.
     */
    private static RecyclerView loadedTiles(MainActivity main) throws Exception {
        RecyclerView tiles = (RecyclerView) view(main, R.id.dashboardRecycle);
        waitFor(() -> tiles.getAdapter().getItemCount() == server.tiles.size());
        return tiles;
    }

    /**
     * Runs the menu action straight on the NavigationView's menu, without opening the drawer, and
     * returns the intent that MainActivity starts in response.
     */
    private static Intent drawerItem(MainActivity main, int id) {
        ((NavigationView) view(main, R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return nextStarted(main);
    }

    /**
     * Reads the message body of an AlertDialog through the framework's android.R.id.message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dashboardShowsTilesBannerAndOneTimePopupAndStoresTheType() throws Exception {
        ClinicServer.User user = signIn();
        MainActivity main = start(MainActivity.class);
        RecyclerView tiles = loadedTiles(main);
        assertEquals("Treatment Packages", ((TextView) row(tiles, 0).findViewById(R.id.dashName)).getText().toString());
        assertEquals(View.VISIBLE, view(main, R.id.ivBanner).getVisibility());
        // A freshly signed-in user is stored with the type "Normal".
        assertEquals("Normal", prefs().getString(Constant.USER_PREMIUM, ""));
        Dialog popup = ShadowDialog.getLatestDialog();
        String popupText = ((TextView) popup.findViewById(R.id.text)).getText().toString();
        assertTrue(popupText.startsWith("Hi " + user.name + ", please complete your profile"));
        // Row 1 is the booking tile and starts the doctor list.
        row(tiles, 1).performClick();
        assertEquals(DoctorsNameActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // A second dashboard loads its tiles too. A shown-dialog count of one afterwards proves
        // that the profile popup does not appear on later launches.
        loadedTiles(start(MainActivity.class));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void prescriptionAndHealthTilesOpenTheirScreensWithTheCurrentBooking() throws Exception {
        ClinicServer.User user = signIn();
        // The booking is put straight into the server with CONFIRMED status so that the dashboard
        // has a current booking. Post-incrementing nextBookingId keeps each id unique.
        ClinicServer.Booking booking = new ClinicServer.Booking();
        booking.id = String.valueOf(server.nextBookingId++);
        booking.userID = user.id;
        booking.doctorID = "2";
        booking.status = ClinicServer.CONFIRMED;
        server.bookings.put(booking.id, booking);
        MainActivity main = start(MainActivity.class);
        RecyclerView tiles = loadedTiles(main);
        // Rows 3 and 4 open these screens in this order. Each must carry the booking id as BookID
        // and TYPE "NORMAL" for a normal user.
        Class<?>[] screens = {Medicines.class, HealthTrackerActivity.class};
        for (int i = 0; i < 2; i++) {
            row(tiles, 3 + i).performClick();
            Intent next = nextStarted(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(booking.id, next.getStringExtra("BookID"));
            assertEquals("NORMAL", next.getStringExtra("TYPE"));
        }
    }

    @Test
    public void invalidSessionSignsOut() throws Exception {
        ClinicServer.User user = signIn();
        // Once the user is removed from the server, the signed-in session names an unknown user
        // when the dashboard loads.
        server.users.remove(user.id);
        MainActivity main = start(MainActivity.class);
        // The redirect follows an asynchronous reply, so the test waits for the start rather than
        // reading it at once.
        assertEquals(SigninActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
        // The default is true, so false proves that "Verify" was written as false and is not
        // simply absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("Verify", true));
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialog() throws Exception {
        signIn();
        // Any version other than "1.0", the value restored in finally, makes the dashboard offer
        // an update.
        server.latestVersion = "1.1";
        try {
            MainActivity main = start(MainActivity.class);
            loadedTiles(main);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(message(update).startsWith("Version 1.1 of Clinic App is available."));
            update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The negative button's work is posted, so the main looper is idled before checking
            // that the screen is finishing.
            ShadowLooper.idleMainLooper();
            assertTrue(main.isFinishing());
        } finally {
            server.latestVersion = "1.0";
        }
    }

    @Test
    public void headerOpensPremiumProfileOnlyForPremiumMembers() throws Exception {
        ClinicServer.User user = signIn();
        // The loop runs twice. The first pass uses the signed-in user's type and expects
        // UsernewActivity. Then user.type becomes "Premium", so the next dashboard stores that
        // type and the header opens PremiumMemberProfile.
        Class<?>[] profiles = {UsernewActivity.class, PremiumMemberProfile.class};
        for (Class<?> profile : profiles) {
            MainActivity main = start(MainActivity.class);
            loadedTiles(main);
            assertEquals(user.type, prefs().getString(Constant.USER_PREMIUM, ""));
            ((NavigationView) view(main, R.id.nav_view)).getHeaderView(0).performClick();
            assertEquals(profile.getName(), nextStarted(main).getComponent().getClassName());
            user.type = "Premium";
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensWebPagesShowTheirTitleAndDoubleBackExits() {
        signIn();
        MainActivity main = start(MainActivity.class);
        Intent appointment = drawerItem(main, R.id.nav_appointment);
        assertEquals(DoctorsNameActivity.class.getName(), appointment.getComponent().getClassName());
        Intent prescription = drawerItem(main, R.id.nav_prescription);
        assertEquals(Medicines.class.getName(), prescription.getComponent().getClassName());
        assertEquals("NORMAL", prescription.getStringExtra("TYPE"));
        Intent shop = drawerItem(main, R.id.nav_shop);
        // The shop item only yields an intent, so it is started as a WebviewActivity to check the
        // toolbar title and the loaded URL.
        WebviewActivity page = start(WebviewActivity.class, shop);
        assertEquals("Shop", ((Toolbar) view(page, R.id.toolbar)).getTitle().toString());
        assertEquals("https://clinic-portal.example/shop/", shadowOf((WebView) view(page, R.id.webBlog)).getLastLoadedUrl());

        // The first back press only warns. The second, right after it, starts SplashActivity with
        // EXIT set to true.
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        Intent exit = nextStarted(main);
        assertEquals(SplashActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
    }

    @Test
    public void knowledgeCenterItemOpensTheKnowledgeCenter() {
        signIn();
        Intent intent = drawerItem(start(MainActivity.class), R.id.nav_manage);
        KnowladgeCenter center = start(KnowladgeCenter.class, intent);
        assertEquals("https://clinic-portal.example/knowledge-center/",
                shadowOf((WebView) view(center, R.id.webBlog)).getLastLoadedUrl());
    }

    @Test
    public void noInternetShowsRetryDialogThatLoadsOnceTheNetworkIsBack() throws Exception {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so that it can be restored at the retry step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View retry = dialog.findViewById(R.id.btnRetryinternet);
        // Retrying while still offline keeps the dialog open and repeats the toast.
        retry.performClick();
        assertEquals("No internet!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        // With the network restored, a retry closes the dialog and the tiles then load.
        assertFalse(dialog.isShowing());
        loadedTiles(main);
    }

    @Test
    public void pullToRefreshStopsSpinningWhenTheRequestFailsOrTheNetworkIsDown() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        loadedTiles(main);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(main, R.id.swipeRefreshLayout);
        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener field to trigger a refresh the way a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        // Listing "dashboard" in server.dropping makes the refresh request fail; the error toast
        // marks when the failure has been handled.
        server.dropping.add("dashboard");
        pull.onRefresh();
        waitFor(() -> "Error Occured. try after some time.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Second case: offline. This path needs no server reply, so idling the main looper is
        // enough before the spinner is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull.onRefresh();
        ShadowLooper.idleMainLooper();
        assertFalse(swipe.isRefreshing());
    }
}
