/*
 * Covers what a patient sees after booking: feedback on a visit, prescribed medicines, and the
 * health tracker with its list of items and its paged day entries. Each test signs in, creates
 * bookings with the base class's book helper, then opens the screens with the same BookID and TYPE
 * extras the history screens pass, so the screens can be started directly. Readiness is judged by
 * waiting for a list's row count or a visible view, because all content arrives from the shared
 * server. Failures are switched on through the server's failing and dropping sets and cleared
 * again inside the same test.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Set;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CareTest extends ClinicTestBase {

    /** The extras AppointmentHistoryDetails (and PremiumAppointmentHistoryActivity) pass to its screens. */
    private static <T extends Activity> T open(Class<T> type, String bookID) {
        // TYPE is always "NORMAL" here; only BookID varies between calls.
        return start(type, new Intent(app(), type).putExtra("BookID", bookID).putExtra("TYPE", "NORMAL"));
    }

    private static RecyclerView list(Activity activity, int id, int rows) throws Exception {
        RecyclerView list = (RecyclerView) view(activity, id);
        // Waits for the exact row count, so callers get a list whose rows are bound.
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static void headerOpensTheBooking(Activity activity, String bookID) {
        // The header above the list names the booking as "Appointment ID (#id)" and taps through
        // to that booking's history details.
        assertEquals(View.VISIBLE, view(activity, R.id.toprel).getVisibility());
        assertEquals("Appointment ID (#" + bookID + ")", text(activity, R.id.AppointmentNAME));
        view(activity, R.id.toprel).performClick();
        Intent next = nextStarted(activity);
        assertEquals(AppointmentHistoryDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(bookID, next.getStringExtra("BookID"));
    }

    /** HealthTrackerDetails as HealthTrackerActivity opens it for the booking's first tracker item. */
    private static HealthTrackerDetails trackerDetails(String bookID) throws Exception {
        HealthTrackerActivity tracker = open(HealthTrackerActivity.class, bookID);
        // The tracker is expected to hold three items; the first one is opened.
        row(list(tracker, R.id.healthRecycle, 3), 0).performClick();
        return start(HealthTrackerDetails.class, nextStarted(tracker));
    }

    @Test
    public void feedbackIsStoredAndPremiumHistoryReloads() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "9");
        ActivityController<PremiumAppointmentHistoryActivity> controller =
                Robolectric.buildActivity(PremiumAppointmentHistoryActivity.class).setup();
        RecyclerView history = list(controller.get(), R.id.appointmentHistoryRecycle, 1);
        row(history, 0).findViewById(R.id.feedbackTxt).performClick();
        FeedbackActivity feedback = start(FeedbackActivity.class, nextStarted(controller.get()));
        assertEquals(server.doctors.get("9").name, text(feedback, R.id.docName));
        // The three-star choice becomes rate "3" on the server.
        view(feedback, R.id.ll3Star).performClick();
        ((EditText) view(feedback, R.id.etCcomplain)).setText("Kind and clear");
        view(feedback, R.id.btnSubmitComplaint).performClick();
        waitFor(feedback::isFinishing);
        ClinicServer.Feedback stored = server.bookings.get(id).feedback;
        assertEquals("3", stored.rate);
        assertEquals("Kind and clear", stored.message);
        assertEquals("Thank you for rating your visit to " + server.doctors.get("9").name + " 3 out of 5.",
                ShadowToast.getTextOfLatestToast());

        // Resuming reloads the history, after which the feedback link of the rated booking is
        // gone.
        controller.pause().resume();
        waitFor(() -> history.getAdapter().getItemCount() == 1
                && row(history, 0).findViewById(R.id.feedbackTxt).getVisibility() == View.GONE);
    }

    @Test
    public void prescriptionShowsTheCurrentBookingsMedicines() throws Exception {
        ClinicServer.User user = signIn();
        book(user, "10");
        String id = book(user, "11");
        // An empty BookID still shows the medicines of the booking made last, "11", not of the one
        // for doctor "10".
        Medicines medicines = open(Medicines.class, "");
        RecyclerView list = list(medicines, R.id.medicineRecycle, 3);
        ClinicServer.Medicine first = server.bookings.get(id).medicines.get(0);
        assertEquals(first.title, text(row(list, 0), R.id.medicineName));
        assertEquals(first.day, text(row(list, 0), R.id.medicineDesc));
        headerOpensTheBooking(medicines, id);
    }

    @Test
    public void healthTrackerListsItemsAndOpensTheirEntries() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "12");
        HealthTrackerActivity tracker = open(HealthTrackerActivity.class, id);
        RecyclerView list = list(tracker, R.id.healthRecycle, 3);
        ClinicServer.TrackerItem item = server.bookings.get(id).tracker.get(1);
        assertEquals(item.title, text(row(list, 1), R.id.healthName));
        // No day of the item is marked done yet, so the count starts at 0 of 30.
        assertEquals("0 of 30 days done", text(row(list, 1), R.id.healthData));
        row(list, 1).performClick();
        Intent entries = nextStarted(tracker);
        // The tracker passes item id, title, image and the booking id, which the details screen
        // needs for its requests.
        assertEquals(item.id, entries.getStringExtra("h_ID"));
        assertEquals(item.title, entries.getStringExtra("NAME"));
        assertEquals(item.image, entries.getStringExtra("IMAGE"));
        assertEquals(id, entries.getStringExtra("book_ID"));
        headerOpensTheBooking(tracker, id);

        HealthTrackerDetails details = start(HealthTrackerDetails.class, entries);
        // Only the first page of TRACKER_PAGE days is loaded at first.
        RecyclerView days = list(details, R.id.healthRecycle, ClinicServer.TRACKER_PAGE);
        assertEquals(item.title, details.getSupportActionBar().getTitle());
        // Row 0 holds today's date in the server's DATE format.
        assertEquals(LocalDate.now().format(ClinicServer.DATE), text(row(days, 0), R.id.personName));
    }

    @Test
    public void markingTodayDoneUpdatesTheServerAndTheRow() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "1");
        HealthTrackerDetails details = trackerDetails(id);
        RecyclerView days = list(details, R.id.healthRecycle, ClinicServer.TRACKER_PAGE);
        assertEquals(View.VISIBLE, row(days, 0).findViewById(R.id.SendIMG).getVisibility());
        row(days, 0).findViewById(R.id.SendIMG).performClick();
        ClinicServer.TrackerItem item = server.bookings.get(id).tracker.get(0);
        // Both the server entry and the row must change; the send button then becomes invisible
        // while the done mark shows.
        waitFor(() -> item.entries.get(0).done && row(days, 0).findViewById(R.id.imgDONE).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(days, 0).findViewById(R.id.SendIMG).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(item.title + " marked as done"));
    }

    @Test
    public void recycledTrackerRowsShowAFreshSendButton() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "4");
        // Marks days 0 to 9 done, so the rows bound after scrolling reuse views that showed done
        // days.
        for (int i = 0; i < 10; i++) server.bookings.get(id).tracker.get(0).entries.get(i).done = true;
        RecyclerView days = list(trackerDetails(id), R.id.healthRecycle, ClinicServer.TRACKER_PAGE);
        scrollToEnd(days);
        for (int i = 10; i < ClinicServer.TRACKER_PAGE; i++) {
            // Days from index 10 on are not done and must show the send button's "Done" label
            // rather than a done state carried over from a reused row.
            assertEquals("Done", text(row(days, i), R.id.SendIMG));
        }
    }

    @Test
    public void laterTrackerPageAppendsAfterTheFirst() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "2");
        HealthTrackerDetails details = trackerDetails(id);
        RecyclerView days = list(details, R.id.healthRecycle, ClinicServer.TRACKER_PAGE);
        scrollToEnd(days);
        // Reaching the end loads the next page, bringing the list to TRACKER_DAYS rows, and
        // canLoadMore is true again after the load.
        waitFor(() -> days.getAdapter().getItemCount() == ClinicServer.TRACKER_DAYS && details.canLoadMore);
        LocalDate created = server.bookings.get(id).created;
        // Row i shows the booking's creation date plus i days: row TRACKER_PAGE is created plus
        // TRACKER_PAGE days, and the last row created plus TRACKER_DAYS minus 1.
        assertEquals(created.plusDays(ClinicServer.TRACKER_PAGE).format(ClinicServer.DATE),
                text(row(days, ClinicServer.TRACKER_PAGE), R.id.personName));
        assertEquals(created.plusDays(ClinicServer.TRACKER_DAYS - 1).format(ClinicServer.DATE),
                text(row(days, ClinicServer.TRACKER_DAYS - 1), R.id.personName));
    }

    @Test
    public void failedFeedbackBringsTheFormBack() throws Exception {
        server.failing.add("appointment_feedback");
        // Only BookID is passed, and the form is submitted with nothing filled in.
        FeedbackActivity feedback = start(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class).putExtra("BookID", "1"));
        view(feedback, R.id.btnSubmitComplaint).performClick();
        // After the failed submit the button shows again so the patient can retry.
        waitFor(() -> view(feedback, R.id.btnSubmitComplaint).getVisibility() == View.VISIBLE);
        assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLaterTrackerPageCanBeLoadedAgain() throws Exception {
        ClinicServer.User user = signIn();
        HealthTrackerDetails details = trackerDetails(book(user, "4"));
        RecyclerView days = list(details, R.id.healthRecycle, ClinicServer.TRACKER_PAGE);
        // Runs the same check once with dropped and once with failed answers to the later page.
        for (Set<String> failure : Arrays.asList(server.dropping, server.failing)) {
            failure.add("health_tracker_detail");
            // Scrolls back to the top so the next scroll to the end reaches it again and asks for
            // the page.
            days.scrollBy(0, -100000);
            scrollToEnd(days);
            // canLoadMore must be true again after a failure, or no later scroll could ask for the
            // page.
            waitFor(() -> details.canLoadMore);
            failure.clear();
            assertEquals(ClinicServer.TRACKER_PAGE, days.getAdapter().getItemCount());
            assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
        }
        days.scrollBy(0, -100000);
        scrollToEnd(days);
        // With failures cleared, the same scroll now loads the second page.
        waitFor(() -> days.getAdapter().getItemCount() == ClinicServer.TRACKER_DAYS && details.canLoadMore);
    }

    @Test
    public void canceledBookingHasNoPrescriptionOrTracker() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "3");
        // Marking the booking canceled on the server makes both screens below refuse to show it.
        server.bookings.get(id).status = ClinicServer.CANCELED;
        for (Class<? extends Activity> type : new Class[]{Medicines.class, HealthTrackerActivity.class}) {
            Activity screen = open(type, id);
            waitFor(() -> view(screen, R.id.lyt_not_found).getVisibility() == View.VISIBLE);
            // The header that would open the booking is hidden, while a toast names the canceled
            // booking.
            assertEquals(View.GONE, view(screen, R.id.toprel).getVisibility());
            assertEquals("Appointment #" + id + " was canceled.", ShadowToast.getTextOfLatestToast());
        }
    }
}
