/*
 * Classifies the NAT between `local` and the Internet. `test()` opens one UDP socket and stores it
 * in `socket`, and `bindingRequest` sends and receives through that same socket, so
 * `bindingRequest` only works while `test()` is running. The first request fixes the mapping.
 * Which later requests are made depends on whether that mapping equals the local endpoint and on
 * which changed-address answers arrive. The result is written into one `DiscoveryInfo`, which also
 * keeps the socket's port.
 */
package jp.co.welrefen.p2pservice;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;

/**
 * RFC 3489 のNAT判定。
 * 全てのリクエストを1つのソケットから送るので、見つかったマッピングはそのポートのもの。
 * ソケットはtest()が返る前に閉じ、P2PServiceが同じポートでP2Pを開けるようにする
 */
public class Stun {
	/**
	 * 再送の待ち時間(ms)。合計約3秒で諦める
	 */
	private static final int[] RESEND_WAITS = {100, 200, 400, 800, 1600};

	private InetAddress local;
	private String stunServer;
	private int stunPort;
	/**
	 * Only valid while `test()` runs: it is opened at the start of `test()` and closed in its
	 * `finally` block.
	 */
	private DatagramSocket socket;
	
	public Stun(InetAddress local, String stunServer, int stunPort){
		this.local = local;
		this.stunServer = stunServer;
		this.stunPort = stunPort;
	}
	
	public DiscoveryInfo test() throws Exception {
		// Port 0 lets the OS pick a free port, which is then put into `info` at once so that every
		// outcome reports it.
		socket = new DatagramSocket(new InetSocketAddress(local, 0));
		try{
			DiscoveryInfo info = new DiscoveryInfo(local, socket.getLocalPort());
			InetAddress server = InetAddress.getByName(stunServer);
			
			// test I
			MessageHeader answer = bindingRequest(server, stunPort, false, false);
			// No answer to a plain request after every resend wait means UDP is blocked; the
			// `finally` block still closes the socket.
			if(answer == null){
				info.setBlockedUDP();
				return info;
			}
			MappedAddress mapped = (MappedAddress)answer.getMessageAttribute(MessageAttributeType.MappedAddress);
			ChangedAddress changed = (ChangedAddress)answer.getMessageAttribute(MessageAttributeType.ChangedAddress);
			if(mapped == null || changed == null){
				throw new Exception("STUN answer without MAPPED-ADDRESS or CHANGED-ADDRESS");
			}
			InetAddress publicIP = mapped.getAddress().getInetAddress();
			info.setPublicIP(publicIP);
			info.setPublicPort(mapped.getPort());
			if(P2PService.P2P_VERBOSE){ Log.v("Stun", "mapped: " + publicIP + ":" + mapped.getPort()); }
			
			// test II（IPとポートを変えて返答）
			boolean changedAnswered = bindingRequest(server, stunPort, true, true) != null;
			// The mapping equals the local address and port, so there is no NAT, and the answer
			// from another IP and port decides between open access and a symmetric firewall.
			if(publicIP.equals(local) && mapped.getPort() == socket.getLocalPort()){
				if(changedAnswered){
					info.setOpenAccess();
				}else{
					info.setSymmetricUDPFirewall();
				}
			}else if(changedAnswered){
				info.setFullCone();
			}else{
				// test I をCHANGED-ADDRESSへ
				MessageHeader second = bindingRequest(changed.getAddress().getInetAddress(), changed.getPort(), false, false);
				if(second == null){
					throw new Exception("no STUN answer from CHANGED-ADDRESS");
				}
				MappedAddress secondMapped = (MappedAddress)second.getMessageAttribute(MessageAttributeType.MappedAddress);
				if(secondMapped == null){
					throw new Exception("STUN answer without MAPPED-ADDRESS");
				}
				if(!secondMapped.getAddress().equals(mapped.getAddress()) || secondMapped.getPort() != mapped.getPort()){
					info.setSymmetric();
				}else if(bindingRequest(server, stunPort, false, true) != null){
					// test III（ポートだけ変えて返答）
					info.setRestrictedCone();
				}else{
					info.setPortRestrictedCone();
				}
			}
			return info;
		}finally{
			// Runs on every path, including the thrown exceptions, so the port is free again once
			// `test()` returns.
			socket.close();
		}
	}
	
	/*
	 * Binding Requestを送り、同じトランザクションIDのBinding Responseを待つ。返答が無ければnull
	 */
	private MessageHeader bindingRequest(InetAddress address, int port, boolean changeIP, boolean changePort) throws Exception {
		MessageHeader request = new MessageHeader(MessageHeaderType.BindingRequest);
		// A fresh ID per call lets the receive loop reject late answers to an earlier request.
		request.generateTransactionID();
		ChangeRequest changeRequest = new ChangeRequest();
		if(changeIP){
			changeRequest.setChangeIP();
		}
		if(changePort){
			changeRequest.setChangePort();
		}
		// CHANGE-REQUEST is always attached, even when both flags are false.
		request.addMessageAttribute(changeRequest);
		byte[] data = request.getBytes();
		
		// Each round sends the request again and then waits longer, giving 100+200+400+800+1600 ms
		// of waiting if nothing arrives.
		for(int wait : RESEND_WAITS){
			socket.send(new DatagramPacket(data, data.length, address, port));
			// The timeout applies to each `receive` call, not to the whole round.
			socket.setSoTimeout(wait);
			try{
				while(true){
					// Datagrams longer than 512 bytes are cut to 512 before parsing.
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);
					socket.receive(packet);
					MessageHeader answer = MessageHeader.parseHeader(packet.getData());
					// トランザクションIDはparseAttributesで読まれる
					answer.parseAttributes(packet.getData());
					// Any other packet, such as a reply with an older transaction ID, is skipped,
					// and reading continues until the timeout.
					if(answer.getType() == MessageHeaderType.BindingResponse && answer.equalTransactionID(request)){
						return answer;
					}
				}
			}catch(SocketTimeoutException e){
				// Ends only this round; the loop then resends with the next wait.
				if(P2PService.P2P_VERBOSE){ Log.v("Stun", "no answer in " + wait + "ms"); }
			}
		}
		return null;
	}
}
