/*
 * Drives the `localNotification` plug-in through Robolectric. It first creates the channel, then
 * schedules a notification. Firing the captured alarm posts that notification. Finally, cancelling
 * once clears the alarms, and cancelling again only logs a message.
 */
package jp.co.elnotec.localnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	@Test
	public void scheduledNotificationIsPostedOnItsChannelAndCanBeCancelled() {
		// The plug-in reaches the context through `UnityPlayer.currentActivity`, so this must be
		// set before any plug-in call.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		localNotification plugin = new localNotification();

		plugin.createChannel();
		assertEquals("回復通知", notificationManager.getNotificationChannel("pzdb_recovery_channel").getName());

		// Read before scheduling. The alarm must fall within 2 s of now plus 60 × 1000 ms, which
		// shows the delay argument is taken in seconds.
		long now = System.currentTimeMillis();
		plugin.sendNotification("スタミナ回復", "スタミナが全回復しました", 60);
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Asserts an exact alarm rather than an inexact, batched one.
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 2000);
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing delivers the saved broadcast, and idling the main looper lets the receiver post
		// the notification before it is read.
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("スタミナ回復", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("スタミナが全回復しました", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("pzdb_recovery_channel", notification.getChannelId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals(Uri.parse("derby:"), tap.getData());

		// Schedules again so that the next cancel has an alarm to remove.
		plugin.sendNotification("スタミナ回復", "スタミナが全回復しました", 60);
		plugin.cancelNotification();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		// A second cancel has nothing to remove, and only the last message under the "Unity" tag
		// is checked.
		plugin.cancelNotification();
		assertEquals("Setting Notification is nothing", ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);
	}
}
