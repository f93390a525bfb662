/*
 * onMessageReceived hands each message that has a notification part to showNotification, together
 * with the message's data map. showNotification first stores "*" under the key FCMMSG in the
 * default shared preferences. It then builds a notification whose tap intent carries the data
 * map's "picture" value as an extra. If that value is a non-empty URL, it downloads the image and
 * adds a big-picture style. Finally it creates the channel on API 26 and above and posts the
 * notification under a fixed id.
 */
package dordelia.vikkynsnorth.noticias;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Turns every incoming FCM message with a notification part into a notification that reopens
 * Intro.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Counts notifications posted by this service object and is shown as the notification number.
     * A new service instance starts again from 0.
     */
    private int notificationCount = 0;

    private void saveMessage(String text) {
        // apply writes in the background, so the value may not yet be on disk when this method
        // returns.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FCMMSG", text);
        editor.apply();
    }

    private void showNotification(RemoteMessage.Notification notification, Map<String,String> data) {

        Bundle b = new Bundle();
        // Null when the message has no "picture" key, and the bundle then holds a null string.
        String picture = data.get("picture");
        b.putString("picture", picture);
        saveMessage("*");

        Intent intent = new Intent(this, Intro.class);
        intent.putExtras(b);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =

                new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setContentInfo("Hello")
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(getColor(R.color.colorAccent))
                        .setLights(Color.RED, 1000, 300)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setNumber(++notificationCount)
                        .setSmallIcon(R.mipmap.notificando);

        // Picture (if any)

        try {

            // The download blocks the calling thread until the image has been read. Any
            // IOException is caught, so the notification is still posted, only without the
            // picture.
            String pictureUrl = data.get("picture");
            if (pictureUrl != null && !"".equals(pictureUrl)) {
                URL url = new URL(pictureUrl);
                Bitmap bigPicture;
                try (InputStream in = url.openConnection().getInputStream()) {
                    // decodeStream returns null if the bytes are not a decodable image.
                    bigPicture = BitmapFactory.decodeStream(in);
                }
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .setSummaryText(notification.getBody()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. An existing channel with the same id keeps
        // its importance, light and vibration settings, so creating it on every message is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), "FCM", importance);
            channel.setDescription("Firebase Cloud Messaging");
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one, while the number
        // set through notificationCount keeps growing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A data-only message has no notification part to show.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification(), remoteMessage.getData());
        }
    }
}
