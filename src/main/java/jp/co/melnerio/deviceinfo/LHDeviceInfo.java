/*
 * Returns a device ID to Unity: the SIM serial prefixed "SM", else the secure Android ID prefixed
 * "AD", else an empty string.
 */
package jp.co.melnerio.deviceinfo;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

/**
 * デバイスIDを取得するライブラリ.
 *
 */
public class LHDeviceInfo
{

	/**
	 * SIMシリアル番号の文字列を返す.
	 * SIMシリアル番号が取れない端末の場合はAndroidIDを返す.
	 * @return SIMシリアル番号/AndroidID(SIMシリアル番号は"SM"、AndroidIDは"AD"のPrefixが付く)
	 */
	public String GetDeviceInfo(){
		String info = "";
		Context context = 	UnityPlayer.currentActivity.getApplicationContext();
			
		TelephonyManager mng = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null serial becomes "SMnull", six characters, so it takes the fallback below, as does
		// any serial under six characters.
		info = "SM" + mng.getSimSerialNumber();
		
		
		//If the SIM serial number is not available, use AndroidId
		if(info.length() < 8){
			String AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(AndroidId.length() > 0){
				info = "AD" + AndroidId;
			}else{
				info = "";
			}
		}
		
		return info;
	}
}
