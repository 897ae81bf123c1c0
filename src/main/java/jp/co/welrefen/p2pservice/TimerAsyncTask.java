/*
 * Runs a worker loop that sleeps 100 ms and then publishes progress. Each publish reaches
 * `onProgressUpdate`, which calls into the shared `P2PService` on the UI thread.
 */
package jp.co.welrefen.p2pservice;

import android.os.AsyncTask;

/**
 * サービスの時計。キャンセルされるまで100ms毎にUIスレッドでservice.time()を呼ぶ
 */
public class TimerAsyncTask extends AsyncTask<String, Integer, Integer> {

	P2PService service;
	
	public TimerAsyncTask(P2PService aService){
		this.service = aService;
	}

	@Override
	protected Integer doInBackground(String... params) {
		while(!isCancelled()){
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				// An interrupt ends the loop the same way cancellation does.
				break;
			}
			publishProgress(0);
		}
		return new Integer(0);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// time()はperformDidRecieveDataと同じくUIスレッドでp2pPeersを扱う
		service.time();
	}

}
