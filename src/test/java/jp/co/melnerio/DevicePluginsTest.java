/*
 * Exercises the device-info, AdStore and advertising-id plug-ins through Robolectric shadows, with
 * a fresh activity for each test. The tests check the order in which the device id is chosen, how
 * the free-storage sum depends on the external storage state, the strings recorded by
 * `AdStoreConnector`, and that the advertising id is stable.
 */
package jp.co.melnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.adstore.tracking.android.AdStoreConnector;
import jp.co.melnerio.deviceinfo.LHDeviceInfo;
import jp.co.melnerio.lhgoogleadidplugin.LHGoogleAdIdPlugin;
import jp.co.melnerio.lhplugin.LHPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device, AdStore and advertising id plug-ins as Unity calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
	Context context;

	@Before
	public void setActivity() {
		// Runs before each test because the plug-ins read the context through
		// `UnityPlayer.currentActivity`.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		context = UnityPlayer.currentActivity.getApplicationContext();
	}

	private void assertDeviceId(String expected) {
		// Both plug-ins must return the same id for the same device state.
		assertEquals(Arrays.asList(expected, expected),
				Arrays.asList(new LHPlugin().GetDeviceInfo(), new LHDeviceInfo().GetDeviceInfo()));
	}

	@Test
	public void deviceIdIsSimSerialElseAndroidIdElseEmpty() {
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The Android ID is set first, so the first assertion shows that the SIM serial, with
		// prefix SM, takes priority over it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(telephony).setSimSerialNumber("8981100000000000001");
		assertDeviceId("SM8981100000000000001");

		shadowOf(telephony).setSimSerialNumber(null);
		// With no SIM serial, the Android ID is used with prefix AD.
		assertDeviceId("AD9774d56d682e549c");

		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		// With neither value available, the result is the empty string.
		assertDeviceId("");
	}

	@Test
	public void freeStorageAddsWritableExternalStorageToInternal() {
		// Converts megabytes into blocks, so each registered count reads as whole megabytes.
		int blocksPerMegabyte = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		// The arguments are total, free and available blocks. Internal storage has 512 MB
		// available and external storage 1024 MB. When external storage is mounted the sum is
		// 1536; when it is not, only the internal 512 counts.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000 * blocksPerMegabyte, 600 * blocksPerMegabyte, 512 * blocksPerMegabyte);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000 * blocksPerMegabyte, 2000 * blocksPerMegabyte, 1024 * blocksPerMegabyte);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1536, new LHPlugin().GetStorageFreeSize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(512, new LHPlugin().GetStorageFreeSize());
	}

	@Test
	public void adStoreCallsReachTheConnectorWithTheAppAndTag() {
		// `calls` is a static list shared by every test, so it is cleared before counting.
		AdStoreConnector.calls.clear();
		new LHPlugin().trackAdStore();
		new LHPlugin().eventAdStore("tutorial_end");
		assertEquals(Arrays.asList("track " + context.getPackageName(), "event " + context.getPackageName() + " tutorial_end"),
				AdStoreConnector.calls);
	}

	@Test
	public void advertisingIdIsReadAndStaysTheSame() {
		// Two separate plug-in instances must read the same id.
		String id = new LHGoogleAdIdPlugin().getIdThread();
		assertNotNull(id);
		assertEquals(id, new LHGoogleAdIdPlugin().getIdThread());
	}
}
