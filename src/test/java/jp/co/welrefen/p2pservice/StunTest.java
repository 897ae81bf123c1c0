/*
 * Starts a fake STUN server on four loopback sockets, polled in turn by one thread, and runs
 * `Stun` against it from 127.0.0.1. The fields set before each `classify()` call decide which
 * requests get an answer and which mapped port is reported. That determines the NAT type `Stun`
 * reports. The test steps through the cases in an order in which each field change moves the
 * result to the next type.
 */
package jp.co.welrefen.p2pservice;

import static org.junit.Assert.assertEquals;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import de.javawi.jstun.util.Address;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * Stun's RFC 3489 decisions against a STUN server that plays a NAT in front of the client.
 */
public class StunTest {
	/** Sockets 127.0.0.5 and 127.0.0.6, ports 4478 and 4479; index = ip * 2 + port. */
	final DatagramSocket[] sockets = new DatagramSocket[4];
	/**
	 * Added to the client's real port in MAPPED-ADDRESS; any non-zero value makes the client see a
	 * NAT.
	 */
	int mappedOffset;
	/**
	 * Adds the socket index to the mapped port, so each server address reports a different
	 * mapping.
	 */
	boolean symmetric;
	/** 2: answers from another address, 1: only from another port, 0: only from where asked. */
	int answers;
	/**
	 * Replies carry an all-zero ID, so `Stun` skips every reply.
	 */
	boolean wrongTransactionId;

	String classify() throws Exception {
		for (int i = 0; i < 4; i++) {
			sockets[i] = new DatagramSocket(4478 + i % 2, InetAddress.getByName("127.0.0." + (5 + i / 2)));
			sockets[i].setSoTimeout(5);
		}
		Thread server = new Thread() {
			@Override
			public void run() {
				// Stops once `sockets[3]`, the last socket closed in `finally`, is closed. Errors
				// from sockets that are already closed are swallowed.
				while (!sockets[3].isClosed()) {
					for (int i = 0; i < 4; i++) {
						try {
							answer(i);
						} catch (Exception e) {
						}
					}
				}
			}
		};
		server.start();
		try {
			DiscoveryInfo info = new Stun(InetAddress.getByName("127.0.0.1"), "127.0.0.5", 4478).test();
			String type = info.isBlockedUDP() ? "blocked" : info.isOpenAccess() ? "open" : info.isSymmetricUDPFirewall() ? "firewall"
					: info.isFullCone() ? "full cone" : info.isRestrictedCone() ? "restricted" : info.isPortRestrictedCone() ? "port restricted"
					: info.isSymmetric() ? "symmetric" : "none";
			return type + (info.isP2PAvailable() ? ", P2P" : ", no P2P");
		} finally {
			for (DatagramSocket socket : sockets) {
				socket.close();
			}
			// Joining lets the next `classify()` bind the same four ports again.
			server.join();
		}
	}

	void answer(int i) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		try {
			sockets[i].receive(packet);
		} catch (SocketTimeoutException e) {
			return;
		}
		MessageHeader request = MessageHeader.parseHeader(packet.getData());
		request.parseAttributes(packet.getData());
		ChangeRequest change = (ChangeRequest)request.getMessageAttribute(MessageAttributeType.ChangeRequest);
		// `answers` = 1 lets a port-only change through but drops any request that asks for a
		// change of IP.
		if ((change.isChangeIP() && answers < 2) || (change.isChangePort() && answers < 1)) {
			return;
		}
		MessageHeader response = new MessageHeader(MessageHeaderType.BindingResponse);
		response.setTransactionID(wrongTransactionId ? new byte[16] : request.getTransactionID());
		MappedAddress mapped = new MappedAddress();
		mapped.setAddress(new Address(packet.getAddress().getHostAddress()));
		mapped.setPort(packet.getPort() + mappedOffset + (symmetric ? i : 0));
		response.addMessageAttribute(mapped);
		ChangedAddress changed = new ChangedAddress();
		changed.setAddress(new Address("127.0.0.6"));
		changed.setPort(4479);
		response.addMessageAttribute(changed);
		byte[] data = response.getBytes();
		// The XOR flips bit 2 for a change of IP and bit 1 for a change of port, so a request to
		// socket 0 asking for both is answered from socket 3.
		int from = i ^ (change.isChangeIP() ? 2 : 0) ^ (change.isChangePort() ? 1 : 0);
		sockets[from].send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
	}

	@Test
	public void classifiesWhatTheServerSees() throws Exception {
		answers = 0;
		// The mapping equals the local endpoint and test II gets no answer, so the result is a
		// firewall.
		assertEquals("firewall, P2P", classify());
		mappedOffset = 1;
		// An offset of 1 makes this a NAT. Both servers report the same mapping and test III is
		// dropped, so the result is port-restricted.
		assertEquals("port restricted, P2P", classify());
		answers = 1;
		assertEquals("restricted, P2P", classify());
		answers = 2;
		assertEquals("full cone, P2P", classify());
		answers = 0;
		symmetric = true;
		// Server 0 reports port+1 and server 3 reports port+4, so the mappings differ.
		assertEquals("symmetric, no P2P", classify());
		wrongTransactionId = true;
		assertEquals("blocked, no P2P", classify());
	}
}
