package ru.pelrotix.TrainingNote.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;

/**
 * Base of the app's services: foreground notifications that open MainActivity.
 */
public class BaseService extends Service {

	protected NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	protected void stopForegroundCompat(int id) {
		stopForeground(true);
		mNotificationManager.cancel(id);
	}

	protected NotificationCompat.Builder configureBuilder(String message) {
		Intent intent = new Intent(this, MainActivity.class);
		return new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
	}

	protected Notification buildSimpleNotification(String title, String message) {
		return configureBuilder(message).setContentTitle(title).build();
	}
}
