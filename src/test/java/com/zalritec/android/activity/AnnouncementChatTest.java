/*
 * Drives the announcement, offer-detail, zoomed-image and consulting-chat screens against the
 * shared test server held in server, using the start, view, waitFor and nextStarted helpers from
 * ClinicTestBase. Each test seeds or breaks the server first, then starts a screen and waits on a
 * visible condition, because the screens fill in from network answers rather than synchronously.
 * Screens are chained by passing the intent one screen started into start for the next one. The
 * server's failing and dropping sets are cleared inside the tests that fill them, so later steps
 * see normal answers again.
 */
package com.zalritec.android.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnnouncementChatTest extends ClinicTestBase {

    @Test
    public void announcementListOpensDetailsAndTheZoomedImage() throws Exception {
        NotificationActivity list = start(NotificationActivity.class);
        RecyclerView rows = (RecyclerView) view(list, R.id.notificationRecycle);
        // The row count is compared with server.offers, so the list has fully loaded before any
        // row is touched.
        waitFor(() -> rows.getAdapter().getItemCount() == server.offers.size());
        // Gives the RecyclerView real bounds; without a layout pass it has no child views and
        // findViewByPosition(0) would return null.
        rows.layout(0, 0, 1080, 1920);
        rows.getLayoutManager().findViewByPosition(0).performClick();
        Intent open = nextStarted(list);
        // The first row maps to offer "4", and the list passes an empty TYPE extra, which the
        // details screen receives as it is.
        assertEquals("4", open.getStringExtra("id"));
        assertEquals("", open.getStringExtra("TYPE"));

        ClinicServer.Offer offer = server.offers.get("4");
        NotificationDetailsActivity details = start(NotificationDetailsActivity.class, open);
        // The scroll container only becomes visible once the offer's answer has been bound, so the
        // text checks below cannot run against an empty screen.
        waitFor(() -> view(details, R.id.scroll).getVisibility() == View.VISIBLE);
        assertEquals(offer.title, text(details, R.id.tvtitle));
        assertEquals(offer.desc, text(details, R.id.etDescription));
        // Offer 4 keeps the web view gone, while offer 3 in the next test shows it.
        assertEquals(View.GONE, view(details, R.id.webview).getVisibility());
        view(details, R.id.imgdetailoffer).performClick();
        Intent zoom = nextStarted(details);
        assertEquals(offer.image, zoom.getStringExtra("Image"));

        ZoomImageActivity image = start(ZoomImageActivity.class, zoom);
        assertEquals(offer.title, image.getTitle().toString());
        view(image, R.id.imgClose).performClick();
        // The close button ends the zoom screen instead of starting another one.
        assertTrue(image.isFinishing());
    }

    @Test
    public void anOfferWithAVideoEmbedsItAndAGoneOfferClosesWithTheServersMessage() throws Exception {
        NotificationDetailsActivity video = start(NotificationDetailsActivity.class,
                new Intent(app(), NotificationDetailsActivity.class).putExtra("id", "3").putExtra("TYPE", ""));
        waitFor(() -> view(video, R.id.scroll).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(video, R.id.webview).getVisibility());

        // Id "99" is not among the server's offers, so the screen closes itself and shows the
        // server's message as a toast.
        NotificationDetailsActivity gone = start(NotificationDetailsActivity.class,
                new Intent(app(), NotificationDetailsActivity.class).putExtra("id", "99").putExtra("TYPE", ""));
        waitFor(gone::isFinishing);
        assertEquals("This announcement is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsOpenedWithoutATypeStillClose() throws Exception {
        // Same unknown id but with no TYPE extra at all, which must not change the outcome.
        NotificationDetailsActivity gone = start(NotificationDetailsActivity.class,
                new Intent(app(), NotificationDetailsActivity.class).putExtra("id", "99"));
        waitFor(gone::isFinishing);
        assertEquals("This announcement is no longer available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsTheNewestPageLoadsOlderOnTopAndSendsAMessage() throws Exception {
        ClinicServer.User user = signIn();
        // Twelve messages alternate: odd ones come from the user on the right, even ones from
        // "Clinic" on the left.
        for (int i = 1; i <= 12; i++) {
            ClinicServer.Message m = new ClinicServer.Message();
            m.userID = user.id;
            m.name = i % 2 == 0 ? "Clinic" : user.name;
            m.position = i % 2 == 0 ? "left" : "right";
            m.msg = "message " + i;
            server.messages.add(m);
        }
        ConsultingHelpActivity chat = start(ConsultingHelpActivity.class);
        LinearLayout bubbles = (LinearLayout) view(chat, R.id.msgLayout);
        // Only the newest page of ten is shown: of messages 1 to 12 that is 3 to 12, so "message
        // 3" sits at index 0 and "message 12" at index 9.
        waitFor(() -> bubbles.getChildCount() == 10);
        assertEquals("message 3", bubble(bubbles, 0));
        assertEquals("message 12", bubble(bubbles, 9));

        ScrollView scroll = (ScrollView) view(chat, R.id.chatScroll);
        // A touch-down comes first so the scroll to the top follows a touch, as a finger scrolling
        // the chat would.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        scroll.scrollTo(0, 0);
        // Android reports scroll changes to the tree's listeners when it draws; Robolectric draws no frames.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(scroll.getViewTreeObserver());
        // The older page puts messages 1 and 2 above the others, which pushes "message 3" from
        // index 0 to index 2.
        waitFor(() -> bubbles.getChildCount() == 12);
        assertEquals("message 1", bubble(bubbles, 0));
        assertEquals("message 3", bubble(bubbles, 2));

        type(chat, R.id.sendMsgEdt, "Is the clinic open on Sunday?");
        view(chat, R.id.sendMsgBtn).performClick();
        waitFor(() -> bubbles.getChildCount() == 13);
        assertEquals("Is the clinic open on Sunday?", bubble(bubbles, 12));
        // After a successful send the input field is emptied.
        assertEquals("", text(chat, R.id.sendMsgEdt));

        // A new chat screen loads the newest ten again from the server, so the sent message now
        // comes back as the last of them.
        ConsultingHelpActivity again = start(ConsultingHelpActivity.class);
        LinearLayout fresh = (LinearLayout) view(again, R.id.msgLayout);
        waitFor(() -> fresh.getChildCount() == 10);
        assertEquals("Is the clinic open on Sunday?", bubble(fresh, 9));
    }

    /**
     * Reads the text of one bubble, taken from the second-to-last child of that bubble's own
     * layout.
     */
    private static String bubble(LinearLayout bubbles, int index) {
        LinearLayout b = (LinearLayout) bubbles.getChildAt(index);
        return ((TextView) b.getChildAt(b.getChildCount() - 2)).getText().toString();
    }

    @Test
    public void chatFailuresShowTheirMessageAndAFailedOlderPageIsAskedForAgain() throws Exception {
        ClinicServer.User user = signIn();
        for (int i = 1; i <= 12; i++) {
            ClinicServer.Message m = new ClinicServer.Message();
            m.userID = user.id;
            m.msg = "message " + i;
            server.messages.add(m);
        }
        // With user_message failing, the first load shows the loading-failed toast; the set is
        // cleared before a second chat screen loads normally.
        server.failing.add("user_message");
        start(ConsultingHelpActivity.class);
        waitFor(() -> "Message loading failed! try again".equals(ShadowToast.getTextOfLatestToast()));
        server.failing.clear();

        ConsultingHelpActivity chat = start(ConsultingHelpActivity.class);
        LinearLayout bubbles = (LinearLayout) view(chat, R.id.msgLayout);
        waitFor(() -> bubbles.getChildCount() == 10);
        server.dropping.add("user_message");
        // The toast count is taken before the scroll, so a new toast is noticed even if its text
        // equals an earlier one.
        int toasts = ShadowToast.shownToastCount();
        reachTop((ScrollView) view(chat, R.id.chatScroll));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        server.dropping.clear();
        // After the failed attempt, reaching the top again must ask for the older page once more
        // and add messages 1 and 2, giving 12 rows.
        reachTop((ScrollView) view(chat, R.id.chatScroll));
        waitFor(() -> bubbles.getChildCount() == 12);

        server.failing.add("send_message");
        type(chat, R.id.sendMsgEdt, "Hello");
        view(chat, R.id.sendMsgBtn).performClick();
        waitFor(() -> "Message sending failed! try again".equals(ShadowToast.getTextOfLatestToast()));
        // A failed send leaves the typed text in place so it can be sent again.
        assertEquals("Hello", text(chat, R.id.sendMsgEdt));
    }

    /** Scrolls the chat to its top as a user's touch does, which asks for the older page. */
    private static void reachTop(ScrollView scroll) throws Exception {
        // Touch-down, then the jump to the top, then the tree's scroll listeners are fired by
        // reflection, since no frame is drawn to fire them.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        scroll.scrollTo(0, 0);
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(scroll.getViewTreeObserver());
    }
}
