/*
 * Drives the treatment-package screens under Robolectric against the test server. Rows are picked
 * on TreatmentPackageActivity, the buy button sends an order to PackagePaymentSDKActivity, and the
 * payment outcome is shown on PackageConfirmActivity. Each test signs in, starts the list and
 * waits for the first page before tapping, because the helpers at the end find rows by adapter
 * position and need them bound. Selection state is checked in two places: the order the server
 * recorded and the static fields on TreatmentPackageActivity.
 */
package com.zalritec.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackageTest extends ClinicTestBase {

    @Test
    public void buyingTheSelectedPackagesEndsUnpaidOnTheFailureLook() throws Exception {
        ClinicServer.User user = signIn();
        TreatmentPackageActivity packages = start(TreatmentPackageActivity.class);
        RecyclerView rows = rows(packages);
        // Adapter positions map to package ids one higher, so rows 0 and 2 order ids 1 and 3, and
        // the amount extra is 1999 + 2499 = 4498.
        tap(rows, 0);
        tap(rows, 2);
        Intent pay = buy(packages);
        ClinicServer.PackageOrder order = server.packageOrders.get(pay.getStringExtra("OrderId"));
        assertEquals(user.id, order.userID);
        assertEquals("[1, 3]", order.packageIDs.toString());
        assertEquals(String.valueOf(1999 + 2499), pay.getStringExtra("amount"));
        assertEquals(user.name, pay.getStringExtra("StredtName"));

        PackagePaymentSDKActivity payment = start(PackagePaymentSDKActivity.class, pay);
        // No payment result is delivered, so the payment screen finishes on its own, and the
        // intent it starts next carries the failure to the confirm screen.
        waitFor(payment::isFinishing);
        PackageConfirmActivity confirm = start(PackageConfirmActivity.class, nextStarted(payment));
        assertEquals("Oops. Payment failed.", text(confirm, R.id.txtView));
        assertTrue(crossShown(confirm));
        assertEquals(View.GONE, view(confirm, R.id.llRate).getVisibility());
        // Nothing paid the order, so the server still has it as pending.
        assertEquals(ClinicServer.PENDING, order.status);
    }

    @Test
    public void togglingRowsKeepsTheTotalTheSelectionAndItsTextRight() throws Exception {
        signIn();
        TreatmentPackageActivity packages = start(TreatmentPackageActivity.class);
        RecyclerView rows = rows(packages);
        tap(rows, 1);
        tap(rows, 3);
        // Tapping row 1 a second time deselects it. That leaves rows 3 and 4, which are ids 4 and
        // 5, with a total of 799 + 2199 = 2998.
        tap(rows, 1);
        tap(rows, 4);
        assertEquals(799 + 2199, TreatmentPackageActivity.TotalAmount);
        assertEquals("4,5", TreatmentPackageActivity.SelectedPackage);
        assertEquals("Rs. " + (799 + 2199), text(packages, R.id.tvTotalAmount));

        // A short 400-pixel viewport scrolled far down reaches the end of the list, so the next
        // page is requested. Row 7 is then scrolled into view so tap can find its holder, adding
        // id 8 and 999 for a total of 3997.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 400);
        rows.scrollBy(0, 20000);
        waitFor(() -> rows.getAdapter().getItemCount() == server.packages.size());
        rows.scrollToPosition(7);
        tap(rows, 7);
        assertEquals(799 + 2199 + 999, TreatmentPackageActivity.TotalAmount);
        Intent pay = buy(packages);
        assertEquals("4,5,8", String.join(",", server.packageOrders.get(pay.getStringExtra("OrderId")).packageIDs));
        assertEquals(String.valueOf(799 + 2199 + 999), pay.getStringExtra("amount"));
    }

    @Test
    public void aLaterPageIsAddedToTheShownListOnTheUiThread() throws Exception {
        signIn();
        TreatmentPackageActivity packages = start(TreatmentPackageActivity.class);
        RecyclerView rows = rows(packages);
        scrollToEnd(rows);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch opens, any work
        // queued there before it has run. The count still equals one page, which shows the later
        // page is added afterwards on the main thread; the waitFor below then sees it.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        assertEquals(ClinicServer.PACKAGE_PAGE, rows.getAdapter().getItemCount());
        waitFor(() -> rows.getAdapter().getItemCount() == server.packages.size());
    }

    @Test
    public void aPaidResultShowsTheSuccessLook() {
        Intent pay = new Intent(app(), PackagePaymentSDKActivity.class).putExtra("amount", "1999").putExtra("OrderId", "5100")
                .putExtra("StredtName", "Asha").putExtra("StredtPhone", "9876500009").putExtra("userID", "1");
        PackagePaymentSDKActivity payment = Robolectric.buildActivity(PackagePaymentSDKActivity.class, pay).create().get();
        Intent paid = new Intent().putExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE, new TransactionResponse(
                TransactionResponse.TransactionStatus.SUCCESSFUL, "{\"status\":\"success\"}",
                "Payment successful_Your order #5100 is confirmed."));
        // The response message has two parts split at the underscore. The second part becomes
        // txtView2, and the started intent carries msgCode 0 for success.
        payment.onActivityResult(PayUmoneyFlowManager.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, paid);
        Intent shown = nextStarted(payment);
        assertEquals(0, shown.getIntExtra("msgCode", -1));
        PackageConfirmActivity confirm = start(PackageConfirmActivity.class, shown);
        assertEquals("Your order #5100 is confirmed.", text(confirm, R.id.txtView2));
        assertFalse(crossShown(confirm));
        assertEquals(View.VISIBLE, view(confirm, R.id.llRate).getVisibility());
    }

    /**
     * Returns only once the first page, ClinicServer.PACKAGE_PAGE rows, is in the adapter, so
     * positions on that page can be tapped.
     */
    private static RecyclerView rows(TreatmentPackageActivity packages) throws Exception {
        RecyclerView rows = (RecyclerView) view(packages, R.id.rvPackage);
        waitFor(() -> rows.getAdapter().getItemCount() == ClinicServer.PACKAGE_PAGE);
        return rows;
    }

    /**
     * Measuring and laying out at a full screen size makes the RecyclerView bind holders for the
     * visible rows. findViewHolderForAdapterPosition returns null for a row that is not laid out,
     * so tapping a row off screen would throw.
     */
    private static void tap(RecyclerView rows, int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Peeking leaves the started intent in place while waiting; nextStarted then takes it, and the
     * component check makes sure it targets the payment screen.
     */
    private static Intent buy(TreatmentPackageActivity packages) throws Exception {
        view(packages, R.id.btnBuy).performClick();
        waitFor(() -> shadowOf(packages).peekNextStartedActivity() != null);
        Intent pay = nextStarted(packages);
        assertEquals(PackagePaymentSDKActivity.class.getName(), pay.getComponent().getClassName());
        return pay;
    }

    /**
     * A missing drawable counts as no cross. Otherwise the shadow reports which resource the image
     * was created from.
     */
    private static boolean crossShown(Activity confirm) {
        Drawable image = ((ImageView) view(confirm, R.id.confirmDocImg)).getDrawable();
        return image != null && shadowOf(image).getCreatedFromResId() == R.drawable.cross;
    }
}
