/*
 * Checks the appointment payment flow. PaymentSDKActivity receives the amount and booking id, then
 * reports its outcome to AppointmentConfirmActivity through msgCode and the message extras. The
 * confirm screen shows a success or failure look and routes onward to rating, booking details or
 * home. Tests book on the test server first, so ids and amounts come from a stored booking.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends ClinicTestBase {

    /** The extras PaymentMathodActivity passes when the server asks for payment. */
    private static Intent payment(ClinicServer.User user, String bookID) {
        // The amount is the booking's stored amount turned into a string, and the user's id, name
        // and phone ride along as the other extras.
        return new Intent(app(), PaymentSDKActivity.class)
                .putExtra("amount", String.valueOf(server.bookings.get(bookID).amount))
                .putExtra("appointmentId", bookID).putExtra("StredtName", user.name)
                .putExtra("StredtPhone", user.phone).putExtra("userID", user.id);
    }

    /**
     * Yields the drawable resource id the confirm image was created from, for comparing the cross
     * and tick looks.
     */
    private static int image(Activity activity) {
        return shadowOf(((ImageView) view(activity, R.id.confirmDocImg)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unpaidPaymentShowsTheFailure() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "2");
        PaymentSDKActivity payment = start(PaymentSDKActivity.class, payment(user, id));
        // No payment result is delivered, so the screen finishes and passes msgCode 1 for failure,
        // with the booking id as confirm_ID.
        waitFor(payment::isFinishing);
        Intent next = nextStarted(payment);
        assertEquals(AppointmentConfirmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("msgCode", -1));
        assertEquals(id, next.getStringExtra("confirm_ID"));

        AppointmentConfirmActivity confirm = start(AppointmentConfirmActivity.class, next);
        assertEquals("Oops. Payment failed.", text(confirm, R.id.txtView));
        assertEquals(R.drawable.cross, image(confirm));
        assertEquals(View.GONE, view(confirm, R.id.llRate).getVisibility());
        // The booking stays pending because no payment reached the server.
        assertEquals(ClinicServer.PENDING, server.bookings.get(id).status);
        // On the failure look, home goes straight to MainActivity.
        view(confirm, R.id.homeBTN).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(confirm).getComponent().getClassName());
    }

    @Test
    public void paidResultShowsTheSuccess() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "4");
        // The activity is only created, not resumed, so the result can be fed in by hand through
        // the shadow's callOnActivityResult.
        PaymentSDKActivity payment = Robolectric.buildActivity(PaymentSDKActivity.class, payment(user, id)).create().get();
        // The message "Payment received_Appointment #id is confirmed" is split at the underscore:
        // the first part fills txtView and the second fills txtView2.
        Intent data = new Intent().putExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE,
                new TransactionResponse(TransactionResponse.TransactionStatus.SUCCESSFUL, "{\"status\":\"success\"}",
                        "Payment received_Appointment #" + id + " is confirmed"));
        shadowOf(payment).callOnActivityResult(PayUmoneyFlowManager.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
        Intent next = nextStarted(payment);
        assertEquals(0, next.getIntExtra("msgCode", -1));

        AppointmentConfirmActivity confirm = start(AppointmentConfirmActivity.class, next);
        assertEquals("Payment received", text(confirm, R.id.txtView));
        assertEquals("Appointment #" + id + " is confirmed", text(confirm, R.id.txtView2));
        assertEquals(R.drawable.ic_done_white_48dp, image(confirm));
        assertEquals(View.VISIBLE, view(confirm, R.id.llRate).getVisibility());
    }

    @Test
    public void ratingWithoutAStoreAppSaysSo() {
        // checkActivities(true) makes Robolectric reject a start whose intent no activity
        // resolves. The store intent behind the rating star therefore fails, and each screen must
        // fall back to the toast.
        shadowOf((Application) app()).checkActivities(true);
        Intent extras = new Intent().putExtra("confirm_msg", "Done").putExtra("confirm_msg2", "").putExtra("msgCode", 0);
        // Both confirm screens get copies of the same extras, with msgCode 0, so the success look
        // with its rating row is shown.
        Activity[] screens = {start(AppointmentConfirmActivity.class, new Intent(extras).setClass(app(), AppointmentConfirmActivity.class)),
                start(PackageConfirmActivity.class, new Intent(extras).setClass(app(), PackageConfirmActivity.class))};
        for (Activity confirm : screens) {
            // Clearing toasts first makes the assertion see the toast from this screen's click,
            // not the one from the previous screen.
            ShadowToast.reset();
            view(confirm, R.id.fivestart).performClick();
            assertEquals("Unable to Connect Try Again...", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void confirmationOpensTheBookingRateAndHome() throws Exception {
        ClinicServer.User user = signIn();
        String id = book(user, "3");
        Intent intent = new Intent(app(), AppointmentConfirmActivity.class)
                .putExtra("confirm_msg", "Your appointment #" + id + " is confirmed.").putExtra("confirm_msg2", "")
                .putExtra("msgCode", 0).putExtra("confirm_ID", id);
        AppointmentConfirmActivity confirm = start(AppointmentConfirmActivity.class, intent);
        assertEquals("Your appointment #" + id + " is confirmed.", text(confirm, R.id.txtView));

        view(confirm, R.id.btnRateUS).performClick();
        // The rate button opens the store page for this app's own package name.
        assertEquals(Uri.parse("market://details?id=" + app().getPackageName()), nextStarted(confirm).getData());
        // With msgCode 0 and a confirm_ID, home opens that booking's details instead of
        // MainActivity.
        view(confirm, R.id.homeBTN).performClick();
        Intent details = nextStarted(confirm);
        assertEquals(AppointmentHistoryDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getStringExtra("BookID"));

        AppointmentHistoryDetails booking = start(AppointmentHistoryDetails.class, details);
        // The details screen loads the booking before its doctor name can match the doctor whose
        // id was passed to book.
        waitFor(() -> text(booking, R.id.docName).equals(server.doctors.get("3").name));
        // Back from the booking details leads to MainActivity.
        booking.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(booking).getComponent().getClassName());
    }
}
