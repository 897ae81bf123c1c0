/*
 * Plays a game on Robolectric. It starts a real jstun STUN server and fills in shadowed SIM,
 * Android ID and storage values. It then calls each plug-in once and prints the results, including
 * a notification that is scheduled, fired and cancelled. It ends by starting a UnityP2P NAT check
 * and waiting up to 10 s for the first Unity message before shutting everything down.
 */
package jp.syvovel.unityp2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import de.javawi.jstun.test.demo.StunServer;

import java.net.InetAddress;

import jp.co.elnotec.localnotify.localNotification;
import jp.co.melnerio.deviceinfo.LHDeviceInfo;
import jp.co.melnerio.lhgoogleadidplugin.LHGoogleAdIdPlugin;
import jp.co.melnerio.lhplugin.LHPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays Unity's part on Robolectric, calls each plug-in once as a game would and prints
 * what comes back. Run by: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		StunServer stunServer = new StunServer(3478, InetAddress.getByName("127.0.0.1"), 3479, InetAddress.getByName("127.0.0.2"));
		stunServer.start();

		// the device
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8981100000000000001");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The counts are in blocks (total, free, available); the printed size is in MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 600000, 500000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 300000, 250000);

		LHPlugin plugin = new LHPlugin();
		System.out.println("LHPlugin.GetDeviceInfo: " + plugin.GetDeviceInfo());
		System.out.println("LHPlugin.GetStorageFreeSize: " + plugin.GetStorageFreeSize() + " MB");
		plugin.trackAdStore();
		plugin.eventAdStore("tutorial_end");
		System.out.println("LHDeviceInfo.GetDeviceInfo: " + new LHDeviceInfo().GetDeviceInfo());
		System.out.println("LHGoogleAdIdPlugin.getIdThread: " + new LHGoogleAdIdPlugin().getIdThread());

		localNotification notification = new localNotification();
		notification.createChannel();
		notification.sendNotification("スタミナ回復", "スタミナが全回復しました", 60);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Reads the trigger time of the alarm just scheduled, in milliseconds since the epoch.
		System.out.println("localNotification.sendNotification: alarm at " + shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		// Lets the receiver run on the main looper so the notification is posted before it is
		// listed.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification posted : shadowOf(notificationManager).getAllNotifications()) {
			System.out.println("posted notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ posted.extras.getString(Notification.EXTRA_TEXT) + " on " + posted.getChannelId());
		}
		notification.cancelNotification();
		System.out.println("localNotification.cancelNotification: alarms left " + shadowOf(alarmManager).getScheduledAlarms().size());

		UnityP2P p2p = new UnityP2P(1001, false);
		p2p.checkP2PAvailable();
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper so queued callbacks can post their Unity messages, and stops at
		// the first message or after 10 s.
		while (UnityPlayer.messages.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Finishes the P2P side before stopping the server it may still be using.
		p2p.finish();
		stunServer.stop();
	}
}
