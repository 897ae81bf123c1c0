/*
 * Unity-facing helpers that take their context from UnityPlayer.currentActivity: the same SM/AD
 * device ID as LHDeviceInfo, free storage in megabytes, and AdStoreConnector tracking and tagged
 * events. A Unity activity must exist before any call.
 */
package jp.co.melnerio.lhplugin;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.adstore.tracking.android.AdStoreConnector;

public class LHPlugin {
	
	/**
	 * 個体識別IDの文字列を返す.
	 * @return SIMシリアル番号/AndroidID(SIMシリアル番号は"SM"、AndroidIDは"AD"のPrefixが付く)
	 */
	public String GetDeviceInfo(){
		String info = "";
		Context context = 	UnityPlayer.currentActivity.getApplicationContext();
			
		TelephonyManager mng = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null serial becomes "SMnull", six characters, so it falls back to the Android ID, as
		// does any serial under six characters.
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
	
	/**
	 * ストレージの空き容量(MB)を返す.
	 * @return 外部ストレージと内部ストレージの空き容量の合計(MB)
	 */
	public int GetStorageFreeSize(){
		int sdSize = 0;
		// Shared storage counts only when mounted; otherwise sdSize stays 0 and only the data
		// partition is reported.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
			File sdFile = Environment.getExternalStorageDirectory();
			
			//もし書き込み不可能なストレージならば容量に含めない
			if(sdFile.canWrite()){
				StatFs sdStatFs = new StatFs(sdFile.getAbsolutePath()); 
				// Widening to long before multiplying avoids int overflow: 4096-byte blocks times
				// 1,000,000 free blocks is 4,096,000,000 bytes.
				long sdAvailSize=(long)sdStatFs.getBlockSize()*(long)sdStatFs.getAvailableBlocks();
				// Two divisions by 1024 give truncated megabytes: 4,096,000,000 bytes becomes 3906
				// MB.
				sdSize=(int)((sdAvailSize/(float)1024)/(float)1024);
			}
		}

		File stFile = Environment.getDataDirectory(); 
    	StatFs stStatFs = new StatFs(stFile.getAbsolutePath()); 
    	long stAvailSize=(long)stStatFs.getBlockSize()*(long)stStatFs.getAvailableBlocks(); 
    	int storageSize=(int)((stAvailSize/(float)1024)/(float)1024); 
    	
    	return (sdSize + storageSize);
	}
	
	/**
	 * トラッキングを送る.
	 */
	public void trackAdStore(){
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		AdStoreConnector.track(context);
	}
	
	/**
	 * タグIdを指定してイベントを送る.
	 * @param eventTagId
	 */
	public void eventAdStore(String eventTagId){
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		AdStoreConnector.event(context, eventTagId);
	}

}
