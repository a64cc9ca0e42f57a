/*
 * Turns a fired notice alarm into a system notification. The "id" extra is both the notification
 * id and the open intent's request code, so a later notice with the same id replaces the one
 * shown. On Android O and later the "notice" channel is created first, because the channel builder
 * needs it.
 */
package com.prilarel.coclua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prilarel.android.R;

/**
 * Shows the notice whose alarm PollingUtils set: the app's name as title, the notice's info as
 * text. Tapping it opens Coclua.
 */
public class PollingReceiver extends BroadcastReceiver {
	static final String EXTRA_INFO = "info";
	static final String EXTRA_ID = "id";
	private static final String CHANNEL_ID = "notice";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra reads as 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		String title = context.getString(R.string.app_name);
		// With request code id and FLAG_UPDATE_CURRENT, each id keeps one open intent, and its
		// extras are refreshed.
		PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, Coclua.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Repeated calls with the same channel id do not add a second channel, so creating it
			// on every receive is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(intent.getStringExtra(EXTRA_INFO))
				.setContentIntent(open)
				.setAutoCancel(true);
		// The notification is removed once tapped, because of setAutoCancel.
		manager.notify(id, builder.build());
	}
}
