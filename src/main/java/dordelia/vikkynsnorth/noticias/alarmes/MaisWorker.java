/*
 * Checks a news feed in the background and may post a notification about a feed item. doWork
 * starts a FeedSyncTask and then, when the stored feed URL is set and differs from the last one,
 * loads it through FeedLoader. The listener copies the item's texts into the shared static fields
 * and may start ImageDownloadTask for the item's first image URL. A notification can come from
 * doWork or, once the download ends, from onPostExecute, each time only if headline and subtitle
 * are non-empty and DateUtils.elapsedSince reports at least 10 for the stored last-notification
 * date. showNotification uses a big-text layout without a downloaded picture and a custom layout
 * with one.
 */
package dordelia.vikkynsnorth.noticias.alarmes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import dordelia.vikkynsnorth.noticias.DateUtils;
import dordelia.vikkynsnorth.noticias.FeedSyncTask;
import dordelia.vikkynsnorth.noticias.Intro;
import dordelia.vikkynsnorth.noticias.PreferenceStore;
import dordelia.vikkynsnorth.noticias.R;
import dordelia.vikkynsnorth.noticias.feed.FeedItem;
import dordelia.vikkynsnorth.noticias.feed.FeedListener;
import dordelia.vikkynsnorth.noticias.feed.FeedLoader;

public class MaisWorker extends Worker {
    private boolean imageLoaded;
    private FeedLoader feedLoader;
    private String headlineText;
    private String subtitleText;
    private String summaryText;
    private String link;
    /**
     * Sized to the item's image URL count; only slot 0 is ever filled, by the download task.
     */
    private Bitmap[] bitmaps;
    private int imageCount = 0;
    private int retryCount = 0;
    /**
     * Application context from WorkManager, also used by the download task, which may finish after
     * doWork has returned.
     */
    Context context;

    private NotificationManager notificationManager;
    String TAG = MaisWorker.class.getSimpleName();
    /**
     * These statics are shared by every worker run and by the download task. doWork clears
     * headline and subtitle and each load clears postImage, so only summary and imageUrl keep
     * values from earlier runs. A postImage downloaded for this load selects the custom-layout
     * notification.
     */
    public static String packageName = "";
    public static String subtitle = "";
    public static String headline = "";
    public static String summary = "";
    public static String imageUrl = "";
    public static Bitmap image;
    public static Bitmap postImage;

    /**
     * Receives FeedLoader callbacks; onItemLoaded overwrites the fields on every call, so if
     * several items load, the last one's texts are the ones notified.
     */
    private FeedListener listener = new FeedListener() {
        @Override
        public void onLoadStarted() {
            // Resets per-load state, so an earlier item's picture is never shown beside this one.
            bitmaps = null;
            imageCount = 0;
            image=null;
            postImage = null;
            imageLoaded = false;
            headlineText = summaryText = subtitleText = link = "";
        }

        @Override
        public void onItemLoaded(final FeedItem item, boolean cached) {
            // Only a non-cached item with non-empty content starts a download; otherwise nothing
            // is fetched for it, and with no other download postImage stays null, giving the text
            // layout.
            if (!cached) {
                if (!item.getContent().equals("")) {
                    // An item with no image URLs gets a zero-length array and no download.
                    bitmaps = new Bitmap[item.getImageUrls().size()];
                    if (item.getImageUrls().size() > 0) {
                        // Only the first URL is fetched; the task runs apart from this callback
                        // and sets postImage when it finishes.
                        new ImageDownloadTask().execute(item.getImageUrls().get(0));
                        imageUrl = item.getImageUrls().get(0);
                    }
                }
            }
            headlineText = item.getHeadline();
            summaryText = item.getSummary();
            subtitleText = item.getSubtitle();
            link = item.getLink();
            // These are the statics that showNotification and both notify checks read; a non-empty
            // headline and subtitle are what let a notification through.
            subtitle = subtitleText;
            headline = headlineText;
            summary = summaryText;
        }
    };
    private final String[] urls = {
            "http://vnexpress.net/ ",
            "http://facebook.com/ ",
            "http://gmail.com",
            "http://goo.gl/jKCPgp",
            "http://www3.nhk.or.jp/",
            "http://habrahabr.ru",
            "http://www.youtube.com/watch?v=cv2mjAgFTaI",
            "http://vimeo.com/67992157",
            "https://lh6.googleusercontent.com/-aDALitrkRFw/UfQEmWPMQnI/AAAAAAAFOlQ/mDh1l4ej15k/w337-h697-no/db1969caa4ecb88ef727dbad05d5b5b3.jpg",
            "http://www.nasa.gov/",
            "http://twitter.com",
            "http://bit.ly/14SD1eR"
    };


    public MaisWorker(
            Context appContext,
            WorkerParameters params) {
        super(appContext, params);

        context = appContext;
    }

    private void fetchData() {

        // doWork reads no result from this task; the feed check below goes on straight after
        // starting it.
        new FeedSyncTask().execute();

    }
    @Override
    public ListenableWorker.Result doWork() {
        packageName = context.getString(R.string.meu_pacote);
        // Cleared so the check below passes only if this run's load set them again; summary keeps
        // its old value until an item arrives.
        subtitle = "";
        headline = "";
        fetchData();
        // Loading is skipped when no feed URL is stored or when it equals the last feed URL.
        if (!(TextUtils.isEmpty(PreferenceStore.getInstance(context).getFeedUrl())))  {
            if (!(PreferenceStore.getInstance(context).getFeedUrl().
                    equals(PreferenceStore.getInstance(context).getLastFeedUrl()))) {

                feedLoader = new FeedLoader();
                feedLoader.load(listener,
                        PreferenceStore.getInstance(context).getFeedUrl());
                if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(headline))
                    if (DateUtils.elapsedSince(PreferenceStore.getInstance(context).getLastNotificationDate()) >= 10) {
                        // The stamp is local wall-clock text at second precision, stored together
                        // with the notified flag.
                        SimpleDateFormat datelocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date currentDate = new Date();
                        PreferenceStore.getInstance(context).setLastNotificationDate(datelocal.format(currentDate));
                        PreferenceStore.getInstance(context).setNotified("Sim");
                        showNotification();
                    }

            }
        }

        // Reports success whether or not a notification was posted or the download finished, so
        // WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }

    /**
     * Both branches post under id 0, so each new notification replaces the previous one from this
     * worker.
     */
    public void showNotification() {
        if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(headline)) {
            if (postImage == null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        "notify_"+context.getString(R.string.meu_pacote));

                Intent intent = new Intent(context, Intro.class);
                // Tapping the notification opens Intro; with request code 0 and the same intent,
                // every notification from here reuses one PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                // The expanded text is the headline in bold, a blank line, then the summary.
                style.bigText(TextUtils.concat(
                        Html.fromHtml("<strong>" + headline + "</strong>"), "\n\n" + summary));
                style.setBigContentTitle(context.getString(R.string.app_name));
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.mipmap.ic_launcher);

                builder.setContentTitle(context.getString(R.string.app_name));
                builder.setContentText(headline); //Text de Notificação

                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setStyle(style);
                builder.setAutoCancel(true);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0 and later this channel id replaces the one given to the
                    // builder; creating a channel that already exists does not change its
                    // importance.
                    String channelId = "Your_channel_id";
// The user-visible name of the channel.
                    CharSequence channelName = "Channel human readable title";
                    int channelImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                }

                notificationManager.notify(0, builder.build());

            } else {
                // The custom layout shows the picture, headline and summary; the subtitle is not
                // displayed, though it must be non-empty to get here.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.preview_notification);

                contentView.setImageViewBitmap(R.id.image_post_set, postImage);
                contentView.setTextViewText(R.id.titulo_notifica, headline);
                contentView.setTextViewText(R.id.text_description, summary);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notify_"+context.getString(R.string.meu_pacote));

                final Intent intent = new Intent(context, Intro.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                // DecoratedCustomViewStyle keeps the system header and icon around the custom
                // content view.
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(contentView);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setAutoCancel(true);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "Your_channel_id";
// The user-visible name of the channel.
                    CharSequence channelName = "Channel human readable title";
                    int channelImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                }

                notificationManager.notify(0, builder.build());

            }
        }
    }
    /**
     * Fetches one image URL off the main thread and, on success, stores the picture for the image
     * layout before running the notify check again.
     */
    class ImageDownloadTask extends AsyncTask<String,Void,Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        public Bitmap doInBackground(String... args) {
            Bitmap bitmap = null ;

            try {

                // Any failure here (bad URL, connection or stream) is caught below and yields
                // null; decodeStream also returns null for data it cannot decode.
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The stream is closed by try-with-resources and the connection is disconnected in
                // finally, on success or failure.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }

            } catch (Exception e) {

                e.printStackTrace();

            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmapImage) {
            try {
                // A cancelled task neither stores the picture nor notifies.
                if (!isCancelled()) {
                    if (bitmapImage != null) {
                        // Setting postImage before the check makes showNotification choose the
                        // custom layout.
                        postImage = bitmapImage;
                        image = bitmapImage;
                        // bitmaps has at least one slot here, because the task starts only for an
                        // item with one or more image URLs.
                        bitmaps[0]=postImage;
                        // The same three gates as doWork, checked again once the download
                        // completes.
                        if (!(TextUtils.isEmpty(PreferenceStore.getInstance(context).getFeedUrl())))  {
                            if (!(PreferenceStore.getInstance(context).getFeedUrl().
                                    equals(PreferenceStore.getInstance(context).getLastFeedUrl()))) {

                                if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(headline))
                                    if (DateUtils.elapsedSince(PreferenceStore.getInstance(context).getLastNotificationDate()) >= 10) {
                                        SimpleDateFormat datelocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date currentDate = new Date();
                                        PreferenceStore.getInstance(context).setLastNotificationDate(datelocal.format(currentDate));
                                        PreferenceStore.getInstance(context).setNotified("Sim");

                                        showNotification();

                                    }

                            }
                        }
                    }else{
                        // A null result still runs the check. The notification then uses the text
                        // layout.
                        if (!(TextUtils.isEmpty(PreferenceStore.getInstance(context).getFeedUrl())))  {
                            if (!(PreferenceStore.getInstance(context).getFeedUrl().
                                    equals(PreferenceStore.getInstance(context).getLastFeedUrl()))) {

                                if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(headline))
                                    if (DateUtils.elapsedSince(PreferenceStore.getInstance(context).getLastNotificationDate()) >= 10) {
                                        SimpleDateFormat datelocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date currentDate = new Date();
                                        PreferenceStore.getInstance(context).setLastNotificationDate(datelocal.format(currentDate));
                                        PreferenceStore.getInstance(context).setNotified("Sim");

                                        showNotification();

                                    }

                            }
                        }

                    }

                }

            } catch (Exception e) {
                // Any exception in this method, including one from PreferenceStore or
                // showNotification, is printed and dropped, and no notification follows from this
                // pass.
                e.printStackTrace();
            }
        }
    }
}
