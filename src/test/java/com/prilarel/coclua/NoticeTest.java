/*
 * Checks OsCommon.showNotice, which parses the time as decimal milliseconds and schedules one
 * RTC_WAKEUP alarm per notice id, and that alarm posts the notification when it fires.
 */
package com.prilarel.coclua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NoticeTest extends AppTestBase {
	@Test
	public void showNoticeSchedulesAnAlarmThatPostsTheNoticeAndASameIdReplacesIt() {
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		long time = System.currentTimeMillis() + 60000;
		// Both notices use id 3, so the second replaces the first: one alarm remains, set for the
		// later time.
		OsCommon.showNotice("" + (time - 1000), "Energy is nearly full", 3, 0);
		OsCommon.showNotice("" + time, "Energy is full", 3, 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(time, alarm.getTriggerAtMs());

		// Firing the alarm and idling posts notification 3 with the app title and a content intent
		// that opens Coclua.
		alarms.fireAlarm(alarm);
		idle();
		Notification notice = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(3);
		assertEquals("Goalua", shadowOf(notice).getContentTitle());
		assertEquals("Energy is full", shadowOf(notice).getContentText());
		assertEquals(Coclua.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aTimeThatIsNotADecimalLongSchedulesNothing() {
		start();
		try {
			// The unparsable time throws out of showNotice before any alarm is set.
			OsCommon.showNotice("in a minute", "Energy is full", 4, 0);
			fail();
		} catch (NumberFormatException expected) {
		}
		assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
