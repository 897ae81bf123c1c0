package jp.co.welrefen.p2pservice;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receive loop for one UDP socket. Every valid packet is passed to p2p.recievedData on the UI
 * thread through publishProgress, whatever its type.
 */
public class RecieveAsyncTask extends AsyncTask<String, P2PPacket, Integer> implements DialogInterface.OnCancelListener {
	DatagramPacket packet;
	DatagramSocket socket;
	P2P p2p;

	@Override
	protected void onCancelled() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling with interrupt only ends the loop once the blocking receive returns or times
		// out, because isCancelled is checked only between receives.
		cancel(true);
	}


	public RecieveAsyncTask(P2P p2p, DatagramSocket socket) {
		this.p2p = p2p;
		this.socket = socket;
	}


	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "start receive");
		// A closed or null socket does not end the loop. It keeps spinning until the task is
		// cancelled.
		while(!isCancelled()) {
			try {
				if(socket!=null&&!socket.isClosed()) {
					// A fresh buffer is made per packet because the P2PPacket published to the UI
					// thread may still refer to the previous one. Datagrams longer than the header
					// and the largest payload are truncated.
					byte buf[] = new byte[P2PPacket.P2P_PACKET_HEADER_SIZE + P2PPacket.P2P_PACKET_DATA_SIZE_MAX];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					
					if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "received packet");
					P2PPacket p2pPacket = new P2PPacket();
					if(p2pPacket.analyzePacket(packet)) {
						if(p2pPacket.type==P2P.P2P_Type_Data) {
							// data packet: reply with ack
							if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "reply send ack");
							// A data packet is acked right away on this thread, before the UI
							// thread sees the data. The destination address and port fields of the
							// received packet are reused as the reply target.
							p2p.sendAck(p2pPacket.dstAddress, p2pPacket.dstPort, p2pPacket.dstPeerId, p2pPacket.srcPeerId, p2pPacket.dataSeq);
						}
						else if (p2pPacket.type==P2P.P2P_Type_DataAck) {
							// ack: nothing to do here
						}
						else if (p2pPacket.type==P2P.P2P_Type_Health) {
							if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "recieve health check request");
							P2PPeer peer = p2p.getPeer(p2pPacket.srcPeerId);
							if (peer!=null) {
								// No health ack is sent for a peer that is done.
								if(peer.state!=P2PPeer.P2P_SERVICE_STATUS_DONE) {
									// send health response
									if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "reply health check ack");
									p2p.sendHealthAck(p2pPacket.dstAddress, p2pPacket.dstPort, p2pPacket.dstPeerId, p2pPacket.srcPeerId);
								}
							}
							else {
								// peer not found
								if(P2PService.P2P_VERBOSE)Log.e("P2PService", "peer "+p2pPacket.srcPeerId+" not found");
							}
						}
						else if (p2pPacket.type==P2P.P2P_Type_HealthAck) {
							if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "recieve health check ack");
						}
						else if (p2pPacket.type==P2P.P2P_Type_Finish) {
							if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "recieve finish request");
						}
						// DataAck, HealthAck, Finish and any other type that parses are still
						// published.
						publishProgress(p2pPacket);
					}
				}
			} catch (SocketTimeoutException e){
				if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "socket timeout");
			}
			catch (Exception e) {
				if(P2PService.P2P_VERBOSE)Log.e("RecieveAsyncTask", e.getClass().getName()+":"+e.getMessage());
			}
		}
		if(P2PService.P2P_VERBOSE)Log.v("RecieveAsyncTask", "cancel recieve");
		return new Integer(0);
	}

	@Override
	protected void onPostExecute(Integer result) {
	}

	@Override
	protected void onProgressUpdate(P2PPacket... values) {
		p2p.recievedData(values[0]);
	}
	
}
