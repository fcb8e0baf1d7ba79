/*
 * Covers the normal and premium appointment history lists and the booking details screen. Each
 * test signs in and creates bookings through book(user, doctorId), which returns the new booking
 * id. It opens a screen, waits for its data and then taps views, checking the started intent and
 * its extras or the server's booking status. Newest bookings come first, so row 0 is the last one
 * booked. The first load holds ClinicServer.BOOKING_PAGE rows, and reaching the end asks for the
 * rest.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.util.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends ClinicTestBase {

    /**
     * Polls until the adapter has at least one row, so callers must have booked something first.
     */
    private static RecyclerView list(Activity activity) throws Exception {
        RecyclerView list = (RecyclerView) view(activity, R.id.appointmentHistoryRecycle);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Taps the view in the row and returns the screen it opens, checking its BookID or DOCID extra. */
    private static Intent tap(Activity activity, RecyclerView list, int id, Class<?> opens, String key, String value) {
        // Always row 0, the newest booking.
        row(list, 0).findViewById(id).performClick();
        Intent next = nextStarted(activity);
        assertEquals(opens.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(key));
        return next;
    }

    /**
     * Confirms the cancel prompt by pressing the positive button of the latest AlertDialog.
     */
    private static void confirmYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyListsBookingsAndOpensThem() throws Exception {
        ClinicServer.User user = signIn();
        book(user, "1");
        // This later booking is the newest, so row 0 shows doctor "5" and this id.
        String id = book(user, "5");
        AppointmentHistoryActivity history = start(AppointmentHistoryActivity.class);
        RecyclerView list = list(history);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(server.doctors.get("5").name, text(row(list, 0), R.id.historydocName));
        assertEquals(id, text(row(list, 0), R.id.tvAppointmentId));
        // The row body opens the details screen for a normal user, and the reschedule link opens
        // the doctor by DOCID.
        assertEquals("NORMAL", tap(history, list, R.id.lyf, AppointmentHistoryDetails.class, "BookID", id).getStringExtra("TYPE"));
        tap(history, list, R.id.rescheduleTxt, DoctorDetailsActivity.class, "DOCID", "5");
    }

    @Test
    public void premiumHistoryOpensEveryScreenOfABooking() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "6");
        PremiumAppointmentHistoryActivity history = start(PremiumAppointmentHistoryActivity.class);
        RecyclerView list = list(history);
        tap(history, list, R.id.topLin, AppointmentHistoryDetails.class, "BookID", id);
        tap(history, list, R.id.historyDocIMG, AppointmentHistoryDetails.class, "BookID", id);
        tap(history, list, R.id.docPresicpition, Medicines.class, "BookID", id);
        tap(history, list, R.id.docActivity, HealthTrackerActivity.class, "BookID", id);
        tap(history, list, R.id.docSchedule, DoctorDetailsActivity.class, "DOCID", "6");
        Intent feedback = tap(history, list, R.id.feedbackTxt, FeedbackActivity.class, "BookID", id);
        assertEquals(server.doctors.get("6").name, feedback.getStringExtra("Name"));
        assertEquals(server.doctors.get("6").speciality, feedback.getStringExtra("Profession"));
    }

    @Test
    public void premiumRowsOfADoctorWithoutPhotoShowNoRecycledPhoto() throws Exception {
        ClinicServer.User user = signIn();
        // Doctor "12" gets no photo. Five bookings with doctor 12 are made first, then five with
        // doctor 1. Newest first, rows 0-4 show doctor 1 and rows 5-9 show doctor 12.
        server.doctors.get("12").image = "";
        try {
            for (int i = 0; i < 10; i++) book(user, i < 5 ? "12" : "1");
            PremiumAppointmentHistoryActivity history = start(PremiumAppointmentHistoryActivity.class);
            RecyclerView list = list(history);
            // Waiting for row 0's photo ensures that photos have loaded. After the scroll, rows
            // 5-9 may reuse views that showed one, and each must show none.
            waitFor(() -> showsPhoto(row(list, 0), R.id.historyDocIMG));
            scrollToEnd(list);
            for (int i = 5; i < 10; i++) assertFalse(showsPhoto(row(list, i), R.id.historyDocIMG));
        } finally {
            // Restores the image path under ClinicServer.BASE that the later tests expect.
            server.doctors.get("12").image = ClinicServer.BASE + "images/doctor_12.png";
        }
    }

    @Test
    public void bookingDetailsShowTheBookingAndOpenItsScreens() throws Exception {
        ClinicServer.User user = signIn();
        // Both the server record and the local preference are set to Premium. With both, the
        // details screen shows premiumTABs, which stays GONE for a normal user in the cancel test.
        server.users.get(user.id).type = "Premium";
        app().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Constant.USER_PREMIUM, "Premium").commit();
        String id = book(user, "2");
        AppointmentHistoryDetails details = start(AppointmentHistoryDetails.class,
                new Intent(app(), AppointmentHistoryDetails.class).putExtra("BookID", id).putExtra("TYPE", "NORMAL"));
        ClinicServer.Doctor doctor = server.doctors.get("2");
        waitFor(() -> text(details, R.id.docName).equals(doctor.name));
        assertEquals(doctor.speciality, text(details, R.id.docProfession));
        // The fee line is the literal "Fee: Rs " followed by the doctor's fee.
        assertEquals("Fee: Rs " + doctor.fee, text(details, R.id.tvLine2));
        assertEquals(View.VISIBLE, view(details, R.id.premiumTABs).getVisibility());
        view(details, R.id.docPresicpition).performClick();
        assertEquals(id, nextStarted(details).getStringExtra("BookID"));
        view(details, R.id.docActivity).performClick();
        assertEquals(HealthTrackerActivity.class.getName(), nextStarted(details).getComponent().getClassName());
        view(details, R.id.docSchedule).performClick();
        assertEquals("2", nextStarted(details).getStringExtra("DOCID"));
        view(details, R.id.contactIMG).performClick();
        // The dial URI is "tel: " with a space, then the doctor's phone.
        assertEquals("tel: " + doctor.phone, nextStarted(details).getData().toString());
    }

    @Test
    public void cancellingFromHistoryAndFromDetails() throws Exception {
        ClinicServer.User user = signIn();
        String fromDetails = book(user, "7");
        // The newer booking is row 0 in the history list, so it is the one cancelled from there.
        String fromHistory = book(user, "8");
        AppointmentHistoryActivity history = start(AppointmentHistoryActivity.class);
        RecyclerView list = list(history);
        row(list, 0).findViewById(R.id.cancelTxt).performClick();
        confirmYes();
        // After the cancel, the list still holds both bookings; only row 0's status text changes
        // to "Canceled".
        waitFor(() -> list.getAdapter().getItemCount() == 2 && text(row(list, 0), R.id.statusMSG).equals("Canceled"));
        assertEquals(ClinicServer.CANCELED, server.bookings.get(fromHistory).status);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("#" + fromHistory + " with " + server.doctors.get("8").name + " has been canceled"));
        // Only the cancelled row hides its cancel link; row 1 remains cancellable.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.cancelTxt).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.cancelTxt).getVisibility());

        AppointmentHistoryDetails details = start(AppointmentHistoryDetails.class,
                new Intent(app(), AppointmentHistoryDetails.class).putExtra("BookID", fromDetails).putExtra("TYPE", "NORMAL"));
        // On the details screen, docStatus reads "Cancel" while the booking can still be cancelled
        // and acts as the cancel button.
        waitFor(() -> text(details, R.id.docStatus).equals("Cancel"));
        assertEquals(View.GONE, view(details, R.id.premiumTABs).getVisibility());
        view(details, R.id.docStatus).performClick();
        confirmYes();
        waitFor(() -> text(details, R.id.docStatus).equals("Canceled"));
        assertEquals(ClinicServer.CANCELED, server.bookings.get(fromDetails).status);
        // Once cancelled, the status view no longer accepts clicks.
        assertFalse(view(details, R.id.docStatus).isClickable());
    }

    @Test
    public void laterHistoryPageAppendsAfterTheFirst() throws Exception {
        ClinicServer.User user = signIn();
        List<String> ids = new ArrayList<>();
        // Makes BOOKING_PAGE + 2 bookings, cycling doctors 1 to 12: i % 12 + 1 gives doctor "1"
        // for i = 0 and again for i = 12.
        for (int i = 0; i < ClinicServer.BOOKING_PAGE + 2; i++) ids.add(book(user, String.valueOf(i % 12 + 1)));
        AppointmentHistoryActivity history = start(AppointmentHistoryActivity.class);
        RecyclerView list = list(history);
        assertEquals(ClinicServer.BOOKING_PAGE, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // Besides the count, the wait requires that the activity's mBookingLists holds no null
        // entry.
        waitFor(() -> list.getAdapter().getItemCount() == ClinicServer.BOOKING_PAGE + 2 && !history.mBookingLists.contains(null));
        // Newest first across both pages: row 0 is the last id booked, and the final row is the
        // first.
        assertEquals(ids.get(ids.size() - 1), text(row(list, 0), R.id.tvAppointmentId));
        assertEquals(ids.get(0), text(row(list, ids.size() - 1), R.id.tvAppointmentId));
        assertTrue(history.canLoadMore);
    }

    @Test
    public void aFailedLaterPageIsAskedForAgainInBothHistories() throws Exception {
        ClinicServer.User user = signIn();
        for (int i = 0; i < ClinicServer.BOOKING_PAGE + 2; i++) book(user, String.valueOf(i % 12 + 1));
        AppointmentHistoryActivity history = start(AppointmentHistoryActivity.class);
        failThenLoadTheLaterPage(list(history), history.mBookingLists);
        PremiumAppointmentHistoryActivity premium = start(PremiumAppointmentHistoryActivity.class);
        failThenLoadTheLaterPage(list(premium), premium.mBookingLists);
    }

    /**
     * Listing "user_booking" in server.dropping makes the next page fail. The toast count taken
     * beforehand shows when a new toast appears, and the list must stay at one page.
     */
    private static void failThenLoadTheLaterPage(RecyclerView list, List<?> bookings) throws Exception {
        server.dropping.add("user_booking");
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
        assertEquals(ClinicServer.BOOKING_PAGE, list.getAdapter().getItemCount());
        server.dropping.clear();
        // Scrolling far up and back to the end makes the list reach its end again, which is how
        // the test asks for the page a second time.
        list.scrollBy(0, -100000);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == ClinicServer.BOOKING_PAGE + 2 && !bookings.contains(null));
    }

    @Test
    public void closingDetailsWhileACancelIsUnderWayClosesItsProgressDialog() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "3");
        ActivityController<AppointmentHistoryDetails> screen = Robolectric.buildActivity(AppointmentHistoryDetails.class,
                new Intent(app(), AppointmentHistoryDetails.class).putExtra("BookID", id).putExtra("TYPE", "NORMAL")).setup();
        waitFor(() -> text(screen.get(), R.id.docStatus).equals("Cancel"));
        // The block holds the server object's monitor. Any server code that synchronizes on it
        // waits until the block ends, so the progress dialog is checked while the cancel is still
        // pending.
        synchronized (server) {
            view(screen.get(), R.id.docStatus).performClick();
            confirmYes();
            ShadowLooper.idleMainLooper();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Tearing the screen down through its lifecycle must dismiss the progress dialog.
            screen.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
    }
}
