/*
 * Fetches the Google advertising ID for the Unity activity's application context.
 */
package jp.co.melnerio.lhgoogleadidplugin;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class LHGoogleAdIdPlugin {

	/**
	 * getAdvertisingIdInfo blocks while it contacts Google Play services; the IO and Play services
	 * exceptions are swallowed, so a null return means the lookup failed.
	 */
	public String getIdThread() {
		String adId = null;
		try {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			adId = adInfo.getId();
		
		} catch (IOException e) {
		} catch (GooglePlayServicesRepairableException e) {
		} catch (GooglePlayServicesNotAvailableException e) {
		}
		return adId;
	}
}
