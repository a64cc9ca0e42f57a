package com.prilarel.coclua;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the game's local notices. A notice is an alarm that fires PollingReceiver.
 */
public class PollingUtils {
	private static final String TAG = PollingUtils.class.getCanonicalName();

	/**
	 * time is the wall-clock moment in milliseconds since the epoch. id is the notice's id and the
	 * alarm's request code, so a later notice with the same id replaces the earlier one.
	 */
	public static void startPollingService(int id, long time, String info) {
		Log.d(TAG, "schedule notice " + id + " at " + time + ": " + info);
		Context context = Coclua.context;
		Intent intent = new Intent(context, PollingReceiver.class);
		intent.putExtra(PollingReceiver.EXTRA_INFO, info);
		intent.putExtra(PollingReceiver.EXTRA_ID, id);
		PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, time, pending);
	}
}
