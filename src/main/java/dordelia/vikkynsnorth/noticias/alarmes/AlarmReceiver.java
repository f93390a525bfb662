/*
 * Turns each received alarm broadcast into a queued run of MaisWorker, so the feed check and any
 * notification happen through WorkManager rather than inside onReceive.
 */
package dordelia.vikkynsnorth.noticias.alarmes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * BroadcastReceiver for alarm broadcasts; each broadcast enqueues a {@link MaisWorker} run.
 */
public class AlarmReceiver extends BroadcastReceiver {
	String TAG = AlarmReceiver.class.getSimpleName();
	NotificationCompat.Builder notificationBuilder;

	Context context;
	@Override
	public void onReceive(final Context context, Intent intent) {

		this.context=context;
		notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setAutoCancel(true);
		// A new one-time request per broadcast, so repeated alarms queue separate worker runs.
		OneTimeWorkRequest mywork = new OneTimeWorkRequest.Builder(MaisWorker.class).build();
		WorkManager.getInstance().enqueue(mywork);
	}

}
