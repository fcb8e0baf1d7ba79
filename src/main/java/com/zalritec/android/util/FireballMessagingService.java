/*
 * Receives Firebase data messages and turns each one into a system notification. The target screen
 * is chosen from the "type" field, but only when the "Verify" preference is true; otherwise a tap
 * opens the sign-in screen. When the message carries an image URL, the image is downloaded, scaled
 * and shown as a big picture. If the URL is empty or the download fails, a text-only notification
 * is posted instead. The fields hold the latest message's values, and the static counter supplies
 * notification IDs.
 */
package com.zalritec.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalritec.android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FireballMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned on every post, so it always refers to the manager used by the most recent image
     * notification.
     */
    NotificationManager notificationManager;

    /**
     * Static, so the counter is shared by every instance of the service in the process. It is
     * incremented before each notify, so the first notification gets ID 1 and later ones do not
     * replace earlier ones.
     */
    public static int count;
    /**
     * These fields are overwritten on each message. CHANNEL_ID names both the channel created on
     * Android O and later and the channel set on each builder.
     */
    String img = "", title = "", type = "", offerID = "", desc = "",appointmentID = "",userID = "", CHANNEL_ID = "my_channel_advance_health";

    Global global ;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Global must be initialised before getInstance, which throws IllegalStateException
        // otherwise. Repeated initialisation is ignored once an instance exists.
        Global.initializeInstance(getApplicationContext());
        global = Global.getInstance();

        Log.e("CheckFCM", "Check_DONE");

        Map<String, String> data = message.getData();
        // Keys that are absent come back as null. Only type and img are defaulted to "", because
        // equalsIgnoreCase is called on both; title and desc may stay null.
        type = data.get("type");
        userID = data.get("userID");
        img = data.get("image");
        title = data.get("title");
        desc = data.get("desc");
        if(type == null) type = "";
        if(img == null) img = "";

        Log.d("type", type + "         o");
        Log.d("image", img + "         o");
        Log.d("title", title + "         o");
        Log.d("message", desc + "      o");

        try {
            Intent i = new Intent();

            // Reads the "Verify" flag from default shared preferences, with false as the default.
            // The flag gates every deep link.
            if(global.getPrefBoolean("Verify", false)){

                // Types are matched ignoring case, so "Appointment" also matches. An unmatched
                // type leaves the intent with no class and no extras.
                if(type.equalsIgnoreCase("announcement")){
                    offerID = data.get("offer_ID");
                    i.putExtra("TYPE","announcement");
                    i.putExtra("id",offerID);
                    i.setClassName(getApplicationContext(), "com.zalritec.android.activity.NotificationDetailsActivity");
                }else if(type.equalsIgnoreCase("appointment")){
                    appointmentID = data.get("appointmentID");
                    i.putExtra("TYPE","appointment");
                    i.putExtra("BookID",appointmentID);
                    i.setClassName(getApplicationContext(),"com.zalritec.android.activity.AppointmentHistoryDetails");
                }else if(type.equalsIgnoreCase("prescription")){
                    appointmentID = data.get("appointmentID");
                    i.putExtra("TYPE","prescription");
                    i.putExtra("BookID",appointmentID);
                    i.setClassName(getApplicationContext(),"com.zalritec.android.activity.Medicines");
                }else if(type.equalsIgnoreCase("health")){
                    appointmentID = data.get("appointmentID");
                    i.putExtra("TYPE","health");
                    i.putExtra("BookID",appointmentID);
                    i.setClassName(getApplicationContext(),"com.zalritec.android.activity.HealthTrackerActivity");
                }else if(type.equalsIgnoreCase("consulting_help")){
                    // The incoming type "consulting_help" is forwarded as TYPE "chat", together
                    // with the sender's userID.
                    i.putExtra("TYPE","chat");
                    i.putExtra("userID",userID);
                    i.setClassName(getApplicationContext(),"com.zalritec.android.activity.ConsultingHelpActivity");
                }else if(type.equalsIgnoreCase("affirmation")){
                    i.putExtra("desc",desc);
                    i.setClassName(getApplicationContext(),"com.zalritec.android.activity.AffirmationActivity");
                }
            }else{
                i.setClassName(getApplicationContext(), "com.zalritec.android.activity.SigninActivity");
            }


            // An empty image URL skips the download and posts the text-only notification.
            if(img.equalsIgnoreCase("")){
                NotificationWithoutIMG(i,title,desc);
            }else {
                NotificationWithIMG(i,img,title,desc);
            }

        } catch (Exception e) {
            // Any exception is only printed, so that message produces no notification.
            e.printStackTrace();
        }
    }

    /**
     * Downloads the image on the calling thread and scales it to the screen width. It falls back
     * to the text-only notification when no bitmap is returned.
     */
    private void NotificationWithIMG(Intent i,String imageUrl, String title, String message){
        try {

            Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The request code comes from the current time in milliseconds, truncated to int.
            // PendingIntents with different request codes stay distinct, so FLAG_UPDATE_CURRENT
            // does not overwrite the extras of an earlier notification unless two posts fall in
            // the same millisecond.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis()
                    , i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setSummaryText(message);

            Bitmap originalBitmap = getBitmapFromURL(imageUrl);
            // The result is null when the download throws an IOException or the bytes do not
            // decode to an image.
            if(originalBitmap == null){
                NotificationWithoutIMG(i,title,message);
                return;
            }
            int intrinsicWidth = originalBitmap.getWidth();
            int intrinsicHeight = originalBitmap.getHeight();

            int newWidth = getResources().getDisplayMetrics().widthPixels;

            // The scale keeps the aspect ratio. For example, a 540x360 image on a 1080-pixel-wide
            // screen gives a ratio of 2.0 and a height of 720.
            float ratio = (float) newWidth / intrinsicWidth;
            int newHeight = (int) (intrinsicHeight * ratio);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

            bigPictureStyle.bigPicture(resizedBitmap);

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created on every post; creating it again with the same ID keeps the
            // channel that already exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // from Android O onwards notifications need a notification channel
                CharSequence name =getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            // The builder holds only one style, so the later setStyle(bigPictureStyle) replaces
            // the BigTextStyle set earlier in the chain.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(R.drawable.advancednotif)
                    .setWhen(0)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(contentIntent)
                    .setVibrate(new long[]{100, 250})
                    .setSound(sound_uri)
                    .setChannelId(CHANNEL_ID)
                    .setContentText(message)
                    .setStyle(bigPictureStyle) // Calling BigPictureStyle
                    .build();

            // The counter is incremented before notify, so this notification takes a fresh ID.
            count++;
            notificationManager.notify(count, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a text-only notification with the same kind of time-keyed PendingIntent, sound and
     * channel as the image variant.
     */
    private void NotificationWithoutIMG(Intent i,String title, String message){
        try {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setSummaryText(message);

            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis()
                    , i, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // This builder takes no channel argument, so the channel is attached through
            // setChannelId below.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
            mBuilder.setSmallIcon(R.drawable.advancednotif);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setChannelId(CHANNEL_ID);
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(sound_uri);

            mBuilder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            count++;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // from Android O onwards notifications need a notification channel
                CharSequence name =getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            notificationManager.notify(count, mBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an HTTP connection, decodes the response stream into a Bitmap and blocks until the
     * download ends. The finally block closes the stream and disconnects after decoding, whether
     * or not decoding succeeds. It returns null on an IOException.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("This Second", e.getMessage());
            return null;
        }
    }

}
