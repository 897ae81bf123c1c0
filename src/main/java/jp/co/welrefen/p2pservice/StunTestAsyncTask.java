/*
 * Runs a STUN check off the UI thread. It picks a STUN host from this device's peer id, then
 * chooses a local IPv4 address, preferring an up wlan0 interface over any other up interface. It
 * runs Stun against that host and port and hands the resulting DiscoveryInfo, or null, back to
 * P2PService once the task completes.
 */
package jp.co.welrefen.p2pservice;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class StunTestAsyncTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
	
	P2PService service;
	/**
	 * Written by doInBackground and read by onPostExecute; it stays null if no address was found
	 * or the test threw.
	 */
	DiscoveryInfo info;
	
	public StunTestAsyncTask(P2PService service) {
		this.service = service;
	}

	/**
	 * ピアIDの下2桁から特定のstunサーバを取得します
	 * 
	 * @return サーバ名
	 */
	public static String getStunServerAddress(Long peerId) {
		// Pads to at least two digits before keeping the last two: peer id 7 gives "07", and 12345
		// gives "12345" and then "45".
		String idStr = String.format("%02d", peerId);
		idStr = idStr.substring(idStr.length()-2);
		return String.format("stun%s.relay.example", idStr);
	}

	/**
	 * stunサーバのポートを返します
	 * 
	 * @return ポート
	 */
	public static int getStunServerPort() {
		// The same port is used for every server that getStunServerAddress returns.
		return 3478;
	}

	@Override
	protected void onPreExecute() {
	}


	@Override
	protected Integer doInBackground(String... params) {
		try {
			String stunServer = getStunServerAddress(service.getPeerId());
			int stunPort = getStunServerPort();
			if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "stun server: " + stunServer);
			if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "stun port: " + stunPort);
			// Set by whichever pass accepts an address. The check after each interface uses it to
			// leave the outer loop, because the inner break only exits the address loop.
			boolean found = false;
			
			InetAddress iaddress = null;
			
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			
			//WIFIは優先的に使用する
			while(ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				String name = iface.getName();
				if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "name: "+name+" is "+(iface.isUp()?"up":"down"));
				if(name.equals("wlan0")&&iface.isUp()) {
					Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
					while(iaddresses.hasMoreElements()) {
						// iaddress is overwritten by every address enumerated, so its value is
						// only meaningful when found is true.
						iaddress = iaddresses.nextElement();
						//IPv4のみ使用する
						if(iaddress instanceof Inet4Address&&!iaddress.isLoopbackAddress()&&!iaddress.isLinkLocalAddress()) {
							if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "iaddress:" + iaddress);
							
							if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "name: "+name);
							found = true;
							break;
						}
					}
				}
				if(found)break;
			}
			
			if(!found) {
				//上にない場合
				ifaces = NetworkInterface.getNetworkInterfaces();
				while(ifaces.hasMoreElements()) {
					NetworkInterface iface = ifaces.nextElement();
					String name = iface.getName();
					if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "name: "+name+" is "+(iface.isUp()?"up":"down"));
					if(iface.isUp()) {
						Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
						while(iaddresses.hasMoreElements()) {
							iaddress = iaddresses.nextElement();
							//IPv4のみ使用する
							if(iaddress instanceof Inet4Address&&!iaddress.isLoopbackAddress()&&!iaddress.isLinkLocalAddress()) {
								if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "iaddress:" + iaddress);
								
								if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "name: "+name);
								found = true;
								break;
							}
						}
					}
					if(found)break;
				}
			}
			
			
			// When no interface qualifies, no test runs and info stays null.
			if(found) {
				try {
					if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "stun test");
					Stun test = new Stun(iaddress, stunServer, stunPort);
					// Stun's return value becomes the result. A BindException or any other
					// exception leaves info unset.
					info = test.test();
				}
				catch (BindException be) {
					// ポートバインドに失敗した場合、ここを通ります
					if(P2PService.P2P_VERBOSE)Log.e("StunTestAsyncTask", iaddress.toString()+": "+be.getClass().getName()+":"+be.getMessage());
				}
				catch (Exception e) {
					if(P2PService.P2P_VERBOSE)Log.e("StunTestAsyncTask", e.getClass().getName()+":"+e.getMessage());
					e.printStackTrace();
				}
				
				if(P2PService.P2P_VERBOSE)Log.v("StunTestAsyncTask", "ipaddrss:" + iaddress);
			}
		} catch(Exception e) {
			// Catches failures outside the Stun call, such as a failure while listing network
			// interfaces; the task still returns 0 and onPostExecute still runs.
			if(P2PService.P2P_VERBOSE)Log.e("StunTestAsyncTask", e.getClass().getName()+":"+e.getClass().getName()+":"+e.getMessage());
		}
		return new Integer(0);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onCancelled() {
	}


	@Override
	protected void onPostExecute(Integer result) {
		// Called on the UI thread with info, which may be null. A task cancelled through onCancel
		// does not reach this, so the service is not notified in that case.
		service.performDidFinishP2PAvailableCheck(info);
	}

	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
	
}
