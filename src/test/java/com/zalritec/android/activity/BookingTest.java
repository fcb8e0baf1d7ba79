/*
 * Exercises the booking flow against the shared test server: the doctor list with paging, doctor
 * details and sharing, the day-by-day slot picker, the appointment form, and the payment choice
 * for clinic and online consultations. Private helpers chain the screens the way a patient taps
 * through them, each starting the next activity from the intent the previous one launched, so
 * later tests can begin deep in the flow. Some tests change server state such as doctor images, a
 * day's slots or the ProxySelector, and restore it in finally blocks because the server object is
 * shared. Slow answers are simulated by a thread holding the lock on server while the UI acts.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.model.DoctorDetailsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends ClinicTestBase {

    /**
     * Waits until the book-appointment button is visible, which only happens once the doctor's
     * details have loaded, so callers get a filled-in screen.
     */
    private static DoctorDetailsActivity details(String doctorId) throws Exception {
        DoctorDetailsActivity details = start(DoctorDetailsActivity.class,
                new Intent(app(), DoctorDetailsActivity.class).putExtra("DOCID", doctorId).putExtra("TYPE", "normal"));
        waitFor(() -> view(details, R.id.docBookAppointment).getVisibility() == View.VISIBLE);
        return details;
    }

    private static BookAppointmentActivity slotPicker(String doctorId) throws Exception {
        DoctorDetailsActivity details = details(doctorId);
        view(details, R.id.docBookAppointment).performClick();
        // The picker is started from the intent the details screen launched, so it carries exactly
        // the extras the app passes.
        return start(BookAppointmentActivity.class, nextStarted(details));
    }

    private static List<DoctorDetailsModel.TimeSlotList> days(BookAppointmentActivity book) {
        // Reads the day list from the picker's own intent under "TIME_SLOTS_LIST", so the test
        // sees the same data the picker draws.
        return book.getIntent().getParcelableArrayListExtra("TIME_SLOTS_LIST");
    }

    /** Day and slot index of the first free slot from tomorrow on, so that picking it turns the pages. */
    private static int[] firstFree(BookAppointmentActivity book) {
        List<DoctorDetailsModel.TimeSlotList> days = days(book);
        // Starts at day index 1, skipping today, so reaching the chosen day always needs at least
        // one right-arrow tap; free means getAvailable() equals "yes".
        for (int day = 1; day < days.size(); day++) {
            List<DoctorDetailsModel.TimeList> slots = days.get(day).getTimeList();
            for (int slot = 0; slot < slots.size(); slot++) {
                if (slots.get(slot).getAvailable().equals("yes")) return new int[]{day, slot};
            }
        }
        // No free slot on any later day fails the test here instead of with an index error further
        // on.
        throw new AssertionError("no free slot");
    }

    /** Turns to the day with the right arrow and returns that day's slot grid. */
    private static RecyclerView dayGrid(BookAppointmentActivity book, int day) {
        // One right-arrow tap per day: for day 2 the arrow is clicked twice before the page is
        // read.
        for (int i = 0; i < day; i++) view(book, R.id.rightImg).performClick();
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) view(book, R.id.timePager)).getAdapter()).getItem(day);
        // The slot grid lives inside the page fragment's view, not the activity layout, so it is
        // looked up from the fragment.
        return page.getView().findViewById(R.id.timerRecycler);
    }

    /** Taps the doctor's first free slot as a patient does; returns the appointment form's intent. */
    private static Intent pickFreeSlot(String doctorId) throws Exception {
        BookAppointmentActivity book = slotPicker(doctorId);
        int[] free = firstFree(book);
        row(dayGrid(book, free[0]), free[1]).performClick();
        return nextStarted(book);
    }

    /** Goes from a free slot through the form ("Continue") to the payment method screen, its options loaded. */
    private static PaymentMathodActivity paymentMethod(String doctorId) throws Exception {
        AppointmentActivity form = start(AppointmentActivity.class, pickFreeSlot(doctorId));
        // Choosing a gender is needed; appointmentFormChecksStopTheBooking shows the clinic form
        // refuses to continue without one.
        view(form, R.id.genderFemale).performClick();
        type(form, R.id.edtAge, "41");
        type(form, R.id.edtNotes, "Knee pain");
        view(form, R.id.submitBTN).performClick();
        PaymentMathodActivity pay = start(PaymentMathodActivity.class, nextStarted(form));
        // The offline option's label turns to "Pay at Clinic" only after the payment options have
        // loaded, so this marks the screen as ready.
        waitFor(() -> text(pay, R.id.rbOfflinePayment).equals("Pay at Clinic"));
        return pay;
    }

    /** Chooses the first online consultation option as a patient does; returns the appointment form's intent. */
    private static Intent onlineForm(String doctorId) throws Exception {
        DoctorDetailsActivity details = details(doctorId);
        view(details, R.id.tvOnlineConsult).performClick();
        OnlineConsultActivity consult = start(OnlineConsultActivity.class, nextStarted(details));
        ViewGroup options = (ViewGroup) view(consult, R.id.llRadioBTN);
        // Options are added to llRadioBTN as RadioGroups once the consult answer arrives; the
        // first button of the first group is the one tapped.
        waitFor(() -> options.getChildCount() > 0);
        ((RadioGroup) options.getChildAt(0)).getChildAt(0).performClick();
        view(consult, R.id.tvMakePayment).performClick();
        return nextStarted(consult);
    }

    /** Scrolls while the server holds its answer back a moment, so the loading row is drawn first, as on a phone. */
    private static void scrollWhileTheServerIsSlow(RecyclerView list) throws Exception {
        // The latch makes the scroll wait until the background thread already holds the lock on
        // server; without it the thread might not have the lock yet and the answer could come back
        // at once.
        CountDownLatch held = new CountDownLatch(1);
        Thread slow = new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    // The lock is kept for 300 ms, long enough for the scroll and one idle of the
                    // main looper to happen before the answer.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        slow.start();
        held.await();
        // Scrolling near the end asks for the next page; idling the main looper then runs the UI
        // work, such as drawing the loading row, while the answer is still held.
        list.scrollBy(0, 300);
        ShadowLooper.idleMainLooper();
        // Joining makes sure the lock is released before the caller checks anything or scrolls
        // again.
        slow.join();
    }

    @Test
    public void doctorListShowsDoctorsPagesOnScrollAndOpensDetails() throws Exception {
        DoctorsNameActivity list = start(DoctorsNameActivity.class);
        RecyclerView doctors = (RecyclerView) view(list, R.id.doctorsRecycle);
        // The first load shows exactly one page of DOCTOR_PAGE doctors.
        waitFor(() -> doctors.getAdapter().getItemCount() == ClinicServer.DOCTOR_PAGE);
        assertEquals("Our Doctors", ((Toolbar) view(list, R.id.toolbar)).getTitle().toString());
        // Scrolls repeatedly until the list reports "No more doctors.", so every page has been
        // loaded however many pages the server holds.
        waitFor(() -> {
            scrollWhileTheServerIsSlow(doctors);
            return "No more doctors.".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(server.doctors.size(), doctors.getAdapter().getItemCount());
        View last = row(doctors, server.doctors.size() - 1);
        // The last row is the last doctor on the server, whose id the next lines expect to be
        // "12".
        assertEquals("Dr. Rohan Gupta", text(last, R.id.doctorName));
        ((ViewGroup) last.findViewById(R.id.lyt_parent)).getChildAt(0).performClick();
        Intent next = nextStarted(list);
        assertEquals(DoctorDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The row's first child opens details with the doctor's id under "DOCID" and TYPE
        // "normal".
        assertEquals("12", next.getStringExtra("DOCID"));
        assertEquals("normal", next.getStringExtra("TYPE"));
    }

    @Test
    public void doctorsWithoutPhotoShowNoRecycledPhoto() throws Exception {
        // Clears the image of every doctor after the first page, so only rows reached by scrolling
        // lack a photo.
        for (int id = ClinicServer.DOCTOR_PAGE + 1; id <= server.doctors.size(); id++) server.doctors.get("" + id).image = "";
        try {
            DoctorsNameActivity list = start(DoctorsNameActivity.class);
            RecyclerView doctors = (RecyclerView) view(list, R.id.doctorsRecycle);
            // The first row must show a photo before scrolling; otherwise a recycled row would
            // have no photo to carry over and the check below proves nothing.
            waitFor(() -> doctors.getAdapter().getItemCount() == ClinicServer.DOCTOR_PAGE && showsPhoto(row(doctors, 0), R.id.doctorIMG));
            waitFor(() -> {
                scrollWhileTheServerIsSlow(doctors);
                return "No more doctors.".equals(ShadowToast.getTextOfLatestToast());
            });
            for (int i = ClinicServer.DOCTOR_PAGE; i < server.doctors.size(); i++) {
                // Every row from index DOCTOR_PAGE on belongs to a doctor without an image and
                // must not show a photo left over from a reused row.
                assertFalse(showsPhoto(row(doctors, i), R.id.doctorIMG));
            }
        } finally {
            for (ClinicServer.Doctor doctor : server.doctors.values()) {
                // Resets each doctor's image to the BASE-derived path, since server is shared with
                // the other tests.
                doctor.image = ClinicServer.BASE + "images/doctor_" + doctor.id + ".png";
            }
        }
    }

    @Test
    public void doctorDetailsShowProfileFeeAndTodaysHours() throws Exception {
        Map<DayOfWeek, List<String>> slots = server.doctors.get("1").slots;
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        // put returns the day's previous slots, or null if there were none, which the finally
        // block uses to restore the map exactly.
        List<String> seeded = slots.put(today, Arrays.asList("07:00 AM", "07:30 AM", "08:00 AM"));
        try {
            DoctorDetailsActivity details = details("1");
            assertEquals("Dr. Asha Mehta", text(details, R.id.docName));
            assertEquals("15 years experience", text(details, R.id.docExperiance));
            assertEquals("Rs 800", text(details, R.id.docFee));
            assertEquals("Consultation fee", text(details, R.id.tvFeeText1));
            assertEquals("AVAILABLe today", text(details, R.id.docIsAvailable));
            // The hours are the first and last of today's slots: 07:00 AM to 08:00 AM from the
            // three seeded times.
            assertEquals("07:00 AM - 08:00 AM", text(details, R.id.docTiming));
        } finally {
            // A day that had no entry before is removed instead of being left with the test's
            // slots.
            if (seeded == null) slots.remove(today);
            else slots.put(today, seeded);
        }
    }

    @Test
    public void shareMenuSharesTheDoctorOnceTheDetailsLoaded() throws Exception {
        DoctorDetailsActivity details = details("3");
        Menu menu = ((Toolbar) view(details, R.id.toolbar)).getMenu();
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.messenger";
        sharer.activityInfo.name = "com.example.messenger.ShareActivity";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers one handler for a plain-text send, so the package manager can find somewhere
        // to share to.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, sharer);
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = nextStarted(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the share text is read from
        // that inner intent.
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Consult Dr. Priya Nair (Paediatrician) at Clinic App: http://www.clinic-portal.example/app",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void slotPickerTurnsDaysAndAFreeSlotOpensTheForm() throws Exception {
        signIn();
        BookAppointmentActivity book = slotPicker("1");
        int[] free = firstFree(book);
        DoctorDetailsModel.TimeSlotList day = days(book).get(free[0]);
        View cell = row(dayGrid(book, free[0]), free[1]);
        // After turning to the day, the header shows that day's name and date joined by a comma.
        assertEquals(day.getDay() + ", " + day.getDate(), text(book, R.id.timeDateTxt));
        String time = text(cell, R.id.timeTxt);
        cell.performClick();
        Intent form = nextStarted(book);
        assertEquals(AppointmentActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("1", form.getStringExtra("APdocID"));
        assertEquals(day.getDate(), form.getStringExtra("APdocDate"));
        assertEquals(time, form.getStringExtra("APdocTime"));
        // A slot picked here books an in-clinic visit, which the form receives as Type1 "offline".
        assertEquals("offline", form.getStringExtra("Type1"));
    }

    @Test
    public void aBookedSlotShowsAsTaken() throws Exception {
        ClinicServer.User user = signIn();
        BookAppointmentActivity book = slotPicker("7");
        int[] free = firstFree(book);
        DoctorDetailsModel.TimeSlotList day = days(book).get(free[0]);
        ClinicServer.Booking booking = new ClinicServer.Booking();
        // Post-increment uses the current nextBookingId as this booking's id and moves the counter
        // on for later bookings.
        booking.id = String.valueOf(server.nextBookingId++);
        booking.userID = user.id;
        booking.doctorID = "7";
        booking.consultDate = day.getDate();
        booking.consultTime = day.getTimeList().get(free[1]).getTime();
        booking.status = ClinicServer.CONFIRMED;
        server.bookings.put(booking.id, booking);

        // A second picker is opened so slots are fetched again after the booking exists; the first
        // picker still holds the old list.
        TextView cell = (TextView) row(dayGrid(slotPicker("7"), free[0]), free[1]).findViewById(R.id.timeTxt);
        assertEquals(booking.consultTime, cell.getText().toString());
        // A taken slot keeps its time text but its cell can no longer be tapped and its text is
        // drawn in grey_bg.
        assertFalse(((View) cell.getParent()).isClickable());
        assertEquals(app().getResources().getColor(R.color.grey_bg), cell.getCurrentTextColor());
    }

    @Test
    public void clinicBookingPaidAtTheClinicIsConfirmed() throws Exception {
        ClinicServer.User user = signIn();
        PaymentMathodActivity pay = paymentMethod("4");
        Intent form = pay.getIntent();
        view(pay, R.id.rbOfflinePayment).performClick();
        view(pay, R.id.tvMakePayment).performClick();
        // The confirm screen only starts after the booking answer, which is why the test waits for
        // the start instead of reading the next one directly.
        Intent confirm = waitForStart(pay);
        assertEquals(AppointmentConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // msgCode 0 together with the stored booking shows the offline path ends in a confirmed
        // booking.
        assertEquals(0, confirm.getIntExtra("msgCode", -1));
        ClinicServer.Booking booking = server.bookings.get(confirm.getStringExtra("confirm_ID"));
        assertEquals(ClinicServer.CONFIRMED, booking.status);
        assertEquals(user.id, booking.userID);
        // Date and time come from the form's intent, which holds the slot picked earlier, so the
        // server stored the slot the patient tapped.
        assertEquals(form.getStringExtra("APdocDate"), booking.consultDate);
        assertEquals(form.getStringExtra("APdocTime"), booking.consultTime);
        assertEquals("female", booking.gender);
        assertEquals("Knee pain", booking.notes);
        assertTrue(confirm.getStringExtra("confirm_msg").startsWith("Your appointment #" + booking.id));
    }

    @Test
    public void clinicBookingPaidOnlineGoesToPayment() throws Exception {
        signIn();
        PaymentMathodActivity pay = paymentMethod("4");
        // Without choosing the offline option, Make Payment takes the online path.
        view(pay, R.id.tvMakePayment).performClick();
        Intent payment = waitForStart(pay);
        assertEquals(PaymentSDKActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("900", payment.getStringExtra("amount"));
        // The booking is created before payment and stays PENDING until the payment screen
        // finishes.
        assertEquals(ClinicServer.PENDING, server.bookings.get(payment.getStringExtra("appointmentId")).status);
    }

    @Test
    public void onlineConsultBooksAndAsksForPayment() throws Exception {
        ClinicServer.User user = signIn();
        AppointmentActivity form = start(AppointmentActivity.class, onlineForm("5"));
        // Online consult forms label the button "Book Appointment", while clinic forms say
        // "Continue".
        assertEquals("Book Appointment", text(form, R.id.submitBTN));
        view(form, R.id.genderMale).performClick();
        type(form, R.id.edtAge, "29");
        type(form, R.id.edtNotes, "Skin rash");
        view(form, R.id.submitBTN).performClick();
        Intent payment = waitForStart(form);
        assertEquals(PaymentSDKActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("700", payment.getStringExtra("amount"));
        // The payment screen receives the signed-in user's phone under "StredtPhone".
        assertEquals(user.phone, payment.getStringExtra("StredtPhone"));
        ClinicServer.Booking booking = server.bookings.get(payment.getStringExtra("appointmentId"));
        assertEquals("online", booking.type1);
        assertEquals("video", booking.type2);
        assertEquals("Skin rash", booking.notes);
    }

    @Test
    public void tappingAPaymentOptionThatFailedToLoadKeepsTheScreen() throws Exception {
        signIn();
        AppointmentActivity form = start(AppointmentActivity.class, pickFreeSlot("4"));
        view(form, R.id.genderFemale).performClick();
        view(form, R.id.submitBTN).performClick();
        // The failure is switched on after the form is submitted but before the payment screen
        // starts, so only the payment options request fails.
        server.failing.add("appointment_offline");
        PaymentMathodActivity pay = start(PaymentMathodActivity.class, nextStarted(form));
        // Waits for the loading dialog to close so the tap happens after the failed load has been
        // handled.
        waitFor(() -> !pay.progressDialog.isShowing());
        view(pay, R.id.rbOfflinePayment).performClick();
        // The option still becomes checked and the screen stays open instead of reacting to
        // options that never loaded.
        assertTrue(((RadioButton) view(pay, R.id.rbOfflinePayment)).isChecked());
    }

    @Test
    public void appointmentFormChecksStopTheBooking() throws Exception {
        signIn();
        // The booking count before the attempts, used to prove no booking was created.
        int bookings = server.bookings.size();
        AppointmentActivity online = start(AppointmentActivity.class, onlineForm("5"));
        type(online, R.id.edtName, "");
        view(online, R.id.submitBTN).performClick();
        assertEquals("Enter name!", ShadowToast.getTextOfLatestToast());
        type(online, R.id.edtName, "Asha");
        // A five-digit phone is refused just like an empty name.
        type(online, R.id.edtPhone, "98765");
        view(online, R.id.submitBTN).performClick();
        assertEquals("Enter phone!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(online));

        AppointmentActivity clinic = start(AppointmentActivity.class, pickFreeSlot("4"));
        assertEquals("Continue", text(clinic, R.id.submitBTN));
        view(clinic, R.id.submitBTN).performClick();
        assertEquals("Select gender!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(clinic));
        // None of the refused submissions reached the server.
        assertEquals(bookings, server.bookings.size());
    }

    @Test
    public void doctorListFetchesItsBackgroundOffTheUiThreadAndAsksAgainForAFailedPage() throws Exception {
        ProxySelector proxies = ProxySelector.getDefault();
        Thread[] fetcher = new Thread[1];
        // Wraps the default ProxySelector to record which thread opens the connection for the
        // list's background image, delegating every call to the original.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("doctors_bg.png")) fetcher[0] = Thread.currentThread();
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        DoctorsNameActivity list;
        RecyclerView doctors;
        try {
            list = start(DoctorsNameActivity.class);
            doctors = (RecyclerView) view(list, R.id.doctorsRecycle);
            waitFor(() -> fetcher[0] != null && doctors.getAdapter().getItemCount() == ClinicServer.DOCTOR_PAGE);
            // The image fetch must run on a thread other than the test's main thread.
            assertNotSame(Thread.currentThread(), fetcher[0]);
        } finally {
            // The original selector is restored in finally so later tests do not run through the
            // wrapper.
            ProxySelector.setDefault(proxies);
        }
        // Requests to the doctor endpoint are dropped, so the scroll loop below ends only once the
        // error toast appears.
        server.dropping.add("doctor");
        waitFor(() -> {
            if ("Error Occured. try after some time.".equals(ShadowToast.getTextOfLatestToast())) return true;
            scrollWhileTheServerIsSlow(doctors);
            return false;
        });
        // The failed page adds no doctors; the list still holds exactly the first page.
        assertEquals(ClinicServer.DOCTOR_PAGE, doctors.getAdapter().getItemCount());
        server.dropping.clear();
        // Moves away from the end so the following scrolls reach it again and ask for the page
        // anew.
        doctors.scrollBy(0, -300);
        waitFor(() -> {
            scrollWhileTheServerIsSlow(doctors);
            // Success means two full pages and no null entry left in doctorListList.
            return doctors.getAdapter().getItemCount() == 2 * ClinicServer.DOCTOR_PAGE && !list.doctorListList.contains(null);
        });
    }

    @Test
    public void doctorDetailsShowNotFoundWhenTheServerFails() throws Exception {
        // With the slot request failing, details show the not-found layout and never reveal the
        // book button.
        server.failing.add("time_slot_latest");
        DoctorDetailsActivity details = start(DoctorDetailsActivity.class,
                new Intent(app(), DoctorDetailsActivity.class).putExtra("DOCID", "1").putExtra("TYPE", "normal"));
        waitFor(() -> view(details, R.id.lyt_not_found).getVisibility() == View.VISIBLE);
        assertEquals("Error Occured. try after some time.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(details, R.id.docBookAppointment).getVisibility());
        shadowOf(details).clickMenuItem(R.id.action_share);
        // Sharing before details have loaded shows a toast instead of opening a chooser.
        assertEquals("Unable to Share Try Again...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheOnlineConsultWhileItLoadsClosesItsDialog() throws Exception {
        signIn();
        // held signals that the lock on server is taken; release lets the thread give it up once
        // the screen has been destroyed.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread slow = new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        slow.start();
        held.await();
        try {
            Robolectric.buildActivity(OnlineConsultActivity.class, new Intent(app(), OnlineConsultActivity.class)
                    .putExtra("DocID", "2")).setup().pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Released in finally so the held thread cannot block the rest of the run if the
            // assertion fails.
            release.countDown();
        }
        // Runs the main looper for 1.5 seconds so the answer that now arrives for the destroyed
        // screen is handled while this test is still running.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
