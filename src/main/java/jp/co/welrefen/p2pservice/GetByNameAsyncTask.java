/*
 * Resolves a host name on a background thread and passes the address to the service's initialPunch
 * when done.
 */
package jp.co.welrefen.p2pservice;

import android.os.AsyncTask;
import android.util.Log;

import java.net.InetAddress;

public class GetByNameAsyncTask extends AsyncTask<String, Integer, InetAddress> {

	P2PService service;
	
	public GetByNameAsyncTask(P2PService aService){
		this.service = aService;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected InetAddress doInBackground(String... params) {
		InetAddress address = null;
		
		// Only the first argument is read, so execute needs at least one host name.
		String hostName = params[0];
		
		// On any failure address stays null, and onPostExecute still hands that null to
		// initialPunch.
		try{
			address = InetAddress.getByName(hostName);
		}catch(Exception e){
			if(P2PService.P2P_VERBOSE){ Log.e("NetworkAsyncTask", e.getClass().getName() + ":" + e.getMessage()); }
		}
		
		return address;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(InetAddress result) {
		service.initialPunch(result);
	}

}
