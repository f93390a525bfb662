package dordelia.vikkynsnorth.noticias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dordelia.vikkynsnorth.noticias.alarmes.MaisWorker;

public class NotificationTest extends AppTestBase {

    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the alarm that Principal scheduled, as Android does, and waits for the work it starts. */
    private void fireAlarm(PendingIntent alarm, int runs) throws Exception {
        alarm.send();
        idle();
        await(() -> {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(MaisWorker.class.getName()).get();
            return infos.size() == runs && infos.stream().allMatch(info -> info.getState().isFinished());
        });
    }

    /** The headline as the notification shows it: its text, or the title of its picture layout. */
    private String headline(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (text != null) {
            return text.toString();
        }
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(R.id.titulo_notifica)).getText().toString();
    }

    @Test
    public void alarmPostsTheFeedHeadlineAtMostOnceInTenMinutes() throws Exception {
        Robolectric.buildContentProvider(InitializationProvider.class).create(app.getPackageName() + ".androidx-startup");
        startPrincipal();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;

        // The first run syncs the settings, which name the feed; the next one reads it.
        fireAlarm(alarm, 1);
        await(() -> !store().getFeedUrl().isEmpty());
        fireAlarm(alarm, 2);
        await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Festival de inverno começa neste fim de semana", headline(notification));

        notifications().cancelAll();
        fireAlarm(alarm, 3);
        idleFor(1000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // A newer item without a picture is shown as text, not beside the earlier item's picture.
        awaitTasks();
        Path feed = dataDir.resolve("feed.xml");
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replaceFirst("<item>",
                "<item><title>Ponte reaberta</title><link>https://noticias.example.com/ponte</link></item><item>")
                .getBytes(StandardCharsets.UTF_8));
        store().setLastNotificationDate("");
        fireAlarm(alarm, 4);
        await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Ponte reaberta", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private Notification push(String picture) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Urgente");
        bundle.putString("gcm.n.body", "Chuva forte amanhã");
        bundle.putString("picture", picture);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    @Test
    public void pushBecomesANotificationThatReopensIntro() throws Exception {
        Notification notification = push(backendUrl() + "sem-imagem.png");
        assertEquals("Urgente", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chuva forte amanhã", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intro.class.getName(), opened.getComponent().getClassName());
        assertEquals(backendUrl() + "sem-imagem.png", opened.getStringExtra("picture"));

        assertNotNull(push(backendUrl() + "imagem.png").extras.get(Notification.EXTRA_PICTURE));

        // A data-only message has nothing to show.
        notifications().cancelAll();
        Bundle data = new Bundle();
        data.putString("picture", backendUrl() + "imagem.png");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
