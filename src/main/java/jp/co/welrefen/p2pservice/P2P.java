/*
 * Owns one UDP socket bound to a local address and port for peer-to-peer traffic. Outgoing packets
 * are built by a shared P2PPacket and sent either on a new thread or on the caller's thread;
 * receive starts a background task on the same socket, and recievedData hands packets to the
 * P2PService. close cancels that task and then closes the socket.
 */
package jp.co.welrefen.p2pservice;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class P2P {
	/**
	 * Type codes written into the header's type byte; assemblePacket copies a payload only for
	 * Data.
	 */
	public static final byte P2P_Type_Data = 0;
	public static final byte P2P_Type_DataAck = 1;
	public static final byte P2P_Type_Health = 2;
	public static final byte P2P_Type_HealthAck = 3;
	public static final byte P2P_Type_Punch = 4;
	public static final byte P2P_Type_Finish = 5;
	
	private P2PService service;
	private DatagramSocket p2pSocket;
	/**
	 * One P2PPacket serves every send, so its packet counter runs across all packet types from
	 * this socket.
	 */
	private P2PPacket p2pPacket;
	private AsyncTask<String, P2PPacket, Integer> task;
	
	public P2P(P2PService aService, InetAddress localAddress, int localPort) throws Exception {
		this.service = aService;
		if(P2PService.P2P_VERBOSE){ Log.v("P2P", "localAddress: " + localAddress + " localPort: " + localPort); }
		
		this.p2pSocket = new DatagramSocket(localPort, localAddress);
		// Blocking receives on this socket give up after 1000 ms with SocketTimeoutException
		// instead of waiting forever.
		this.p2pSocket.setSoTimeout(1000);
		
		this.p2pPacket = new P2PPacket();
	}
	
	/*
	 * UDPパケットを送信
	 */
	public boolean sendPacket(InetAddress dstAddress, int dstPort, byte type,
							  int dataSeq, long srcPeerId, long dstPeerId, byte[] data){
		if(P2PService.P2P_VERBOSE){ Log.v("P2P", "sendPacket"); }

		DatagramPacket packet = p2pPacket.assemblePacket(dstAddress, dstPort, type, dataSeq,
				srcPeerId, dstPeerId, data);
		
		try {
			P2PSender sender = new P2PSender(p2pSocket, packet);
			sender.start();
			
		}catch (Exception e){
			if(P2PService.P2P_VERBOSE){ Log.e("P2P", e.getClass().getName() + ":" + e.getMessage()); }
		}
		
		// The result is true even if sending failed; errors are only logged when verbose.
		return true;
	}
	
	/*
	 * UDPパケットを送信（スレッド無しシリアル実行）
	 */
	public boolean sendPacketSameThread(InetAddress dstAddress, int dstPort, byte type,
									    int dataSeq, long srcPeerId, long dstPeerId, byte[] data){
		if(P2PService.P2P_VERBOSE){ Log.v("P2P", "sendPacketSameThread"); }

		DatagramPacket packet = p2pPacket.assemblePacket(dstAddress, dstPort, type, dataSeq,
				srcPeerId, dstPeerId, data);
		
		try {
				p2pSocket.send(packet);
			
		}catch (Exception e){
			if(P2PService.P2P_VERBOSE){ Log.e("P2P", e.getClass().getName() + ":" + e.getMessage()); }
		}
		
		return true;
	}

	public void punch(InetAddress dstAddress, int dstPort,
			long srcPeerId, long dstPeerId){
		// The one-byte array makes a 31-byte packet with size 1; no payload is copied for non-Data
		// types, so byte 30 stays zero, as in the other control packets.
		sendPacket(dstAddress, dstPort, P2P_Type_Punch, 0, srcPeerId, dstPeerId, new byte[1]);
	}
	
	public void send(InetAddress dstAddress, int dstPort,
			long srcPeerId, long dstPeerId, int seq, byte[] data){
		sendPacket(dstAddress, dstPort, P2P_Type_Data, seq, srcPeerId, dstPeerId, data);
	}
	
	/*
	 * Ackは呼び出し元スレッドで同期送信する
	 */
	public void sendAck(InetAddress dstAddress, int dstPort,
						long srcPeerId, long dstPeerId, int dataSeq){
		sendPacketSameThread(dstAddress, dstPort, P2P_Type_DataAck, dataSeq, srcPeerId, dstPeerId, new byte[1]);
	}

	public void sendHealth(InetAddress dstAddress, int dstPort,
						   long srcPeerId, long dstPeerId){
		sendPacket(dstAddress, dstPort, P2P_Type_Health, 0, srcPeerId, dstPeerId, new byte[1]);
	}
	
	/*
	 * Ackは呼び出し元スレッドで同期送信する
	 */
	public void sendHealthAck(InetAddress dstAddress, int dstPort,
							  long srcPeerId, long dstPeerId){
		sendPacketSameThread(dstAddress, dstPort, P2P_Type_HealthAck, 0, srcPeerId, dstPeerId, new byte[1]);
	}

	/*
	 * 直後にソケットを閉じるので、呼び出し元スレッドで同期送信する
	 */
	public void finish(InetAddress dstAddress, int dstPort,
						long srcPeerId, long dstPeerId){
		sendPacketSameThread(dstAddress, dstPort, P2P_Type_Finish, 0, srcPeerId, dstPeerId, new byte[1]);
	}
	
	public void receive(){
		// Each call starts a new task on the thread pool and replaces the stored one, so close
		// cancels only the latest.
		this.task = new RecieveAsyncTask(this, this.p2pSocket);
		this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	public void recievedData(P2PPacket packet){
		this.service.performDidRecieveData(packet);
	}
	
	public void close(){
		if(this.task != null){
			// The receive task is cancelled with interruption before the socket closes; an already
			// closed socket is not closed again.
			this.task.cancel(true);
		}
		if(this.p2pSocket != null & !this.p2pSocket.isClosed()){
			this.p2pSocket.close();
		}
		
	}
	
	public P2PPeer getPeer(long globalPeerId){
		return service.getP2PPeers().get(globalPeerId);
	}
	
	/**
	 * Sends one packet on its own thread so sendPacket returns without waiting; a new thread is
	 * made per packet.
	 */
	class P2PSender extends Thread {
		DatagramSocket socket;
		DatagramPacket packet;
		
		public P2PSender(DatagramSocket aSocket, DatagramPacket aPacket){
			this.socket = aSocket;
			this.packet = aPacket;
		}
		
		@Override
		public void run() {
			try {
					socket.send(packet);
				
			}catch (Exception e){
				if(P2PService.P2P_VERBOSE){ Log.e("P2P", e.getClass().getName() + ":" + e.getMessage()); }
			}
		}

	}
	
}
