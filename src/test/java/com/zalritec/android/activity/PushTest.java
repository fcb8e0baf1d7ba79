/*
 * Feeds data-only messages to FireballMessagingService and inspects the notification it posts and
 * the intent a tap on it would open. push turns alternating key and value arguments into a
 * RemoteMessage, runs the service, and reads back the latest notification; opened takes the intent
 * saved in that notification's PendingIntent. Which screen opens depends on the sign-in state and
 * the "type" value.
 */
package com.zalritec.android.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.zalritec.android.ClinicTestBase;
import com.zalritec.android.R;
import com.zalritec.android.util.FireballMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import clinicserver.ClinicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ClinicTestBase {

    @Test
    public void anAnnouncementPushOpensItsDetailsAndBackLeadsHome() throws Exception {
        signIn();
        ClinicServer.Offer offer = server.offers.get("2");
        // The announcement carries the offer's fields, so the notification title and big picture
        // come from that offer.
        Notification shown = push("type", "announcement", "offer_ID", offer.id, "title", offer.title, "desc", offer.desc,
                "image", offer.image, "userID", "");
        assertEquals(offer.title, shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertNotNull(shown.extras.getParcelable(NotificationCompat.EXTRA_PICTURE));

        Intent open = opened(shown);
        assertEquals(NotificationDetailsActivity.class.getName(), open.getComponent().getClassName());
        NotificationDetailsActivity details = start(NotificationDetailsActivity.class, open);
        waitFor(() -> offer.desc.equals(text(details, R.id.etDescription)));
        // Back from details opens the announcement list with TYPE announcement, and back from that
        // list opens MainActivity.
        details.onBackPressed();
        Intent list = nextStarted(details);
        assertEquals("announcement", list.getStringExtra("TYPE"));
        NotificationActivity announcements = start(NotificationActivity.class, list);
        announcements.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(announcements).getComponent().getClassName());
    }

    @Test
    public void signedOutEveryPushOpensSignIn() {
        Notification shown = push("type", "appointment", "appointmentID", "1001", "title", "Reminder", "desc", "Tomorrow",
                "image", "", "userID", "");
        Intent open = opened(shown);
        assertEquals(SigninActivity.class.getName(), open.getComponent().getClassName());
        // Signed out, this push opens SigninActivity with no extras at all.
        assertNull(open.getExtras());
    }

    @Test
    public void signedInEachTypeOpensItsScreenWithItsExtras() {
        signIn();
        // Each row gives the push type, the expected screen class and the expected extras string;
        // for example, consulting_help opens ConsultingHelpActivity with "TYPE=chat userID=7".
        String[][] routes = {
                {"appointment", AppointmentHistoryDetails.class.getName(), "TYPE=appointment BookID=1001"},
                {"prescription", Medicines.class.getName(), "TYPE=prescription BookID=1001"},
                {"health", HealthTrackerActivity.class.getName(), "TYPE=health BookID=1001"},
                {"consulting_help", ConsultingHelpActivity.class.getName(), "TYPE=chat userID=7"},
                {"affirmation", AffirmationActivity.class.getName(), "desc=Breathe in, breathe out."}};
        for (String[] route : routes) {
            Intent open = opened(push("type", route[0], "appointmentID", "1001", "userID", "7", "title", "Clinic",
                    "desc", "Breathe in, breathe out.", "image", ""));
            assertEquals(route[1], open.getComponent().getClassName());
            StringBuilder extras = new StringBuilder();
            // Only keys that are present are listed, in this fixed order and separated by spaces,
            // so any route that adds or drops one of them changes the string.
            for (String key : new String[]{"TYPE", "BookID", "userID", "desc"}) {
                if (open.hasExtra(key)) extras.append(extras.length() > 0 ? " " : "").append(key).append('=')
                        .append(open.getStringExtra(key));
            }
            assertEquals(route[2], extras.toString());
            // The affirmation screen shows the pushed desc text.
            if (route[0].equals("affirmation")) {
                assertEquals("Breathe in, breathe out.", text(start(AffirmationActivity.class, open), R.id.tvDesc));
            }
        }
    }

    @Test
    public void aPushWithNoImageOrABrokenOneStillShowsAsText() {
        signIn();
        // Snapshot of the counter: both pushes below must post, raising it by exactly two, even
        // the one whose image fails.
        int before = FireballMessagingService.count;
        Notification plain = push("type", "affirmation", "title", "Good morning", "desc", "Drink water.");
        assertEquals("Good morning", plain.extras.getString(NotificationCompat.EXTRA_TITLE));
        // An image url the server does not serve still yields a text notification, just without a
        // picture.
        Notification broken = push("type", "affirmation", "title", "Stretch", "desc", "Stand up.",
                "image", ClinicServer.BASE + "images/missing.png");
        assertEquals("Stretch", broken.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertNull(broken.extras.getParcelable(NotificationCompat.EXTRA_PICTURE));
        assertEquals(before + 2, FireballMessagingService.count);
    }

    private static Notification push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("clinic@fcm.googleapis.com");
        // Arguments are read as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(FireballMessagingService.class).create().get().onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under FireballMessagingService.count, so this relies on
        // the counter holding the id of the one just posted.
        return shadowOf(manager).getNotification(FireballMessagingService.count);
    }

    private static Intent opened(Notification notification) {
        // The saved intent of the content PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
