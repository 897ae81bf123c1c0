/*
 * Before each test, a NAT check against a jstun server on loopback is run, and the service's
 * address and port are taken from its `SetNatInfo` message. A `DatagramSocket` named `other` then
 * plays the other phone, using `P2PPacket` to build and parse packets. `pump` is the single step
 * all the waiting helpers repeat. It idles the main looper, then reads at most one packet on
 * `other`, answers it if it is a health request, and queues it. `awaitPacket` takes packets from
 * that queue, and `awaitMessage` searches `UnityPlayer.messages`.
 */
package jp.syvovel.unityp2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import de.javawi.jstun.test.demo.StunServer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.LinkedList;

import jp.co.welrefen.p2pservice.DiscoveryInfo;
import jp.co.welrefen.p2pservice.P2P;
import jp.co.welrefen.p2pservice.P2PPacket;
import jp.co.welrefen.p2pservice.P2PPeer;
import jp.co.welrefen.p2pservice.P2PSendException;
import jp.co.welrefen.p2pservice.P2PService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UnityP2P as Unity calls it, inside the namespace p2ptest. The other phone is a plain
 * DatagramSocket that builds and reads its packets with P2PPacket.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityP2PTest {
	/** P2PService is a singleton: one JVM is one phone, with one id. */
	static final long SELF_ID = 1001;
	static final long OTHER_ID = 2002;

	static StunServer stunServer;

	UnityP2P unity;
	String natInfo;
	InetAddress selfAddress;
	int selfPort;
	DatagramSocket other;
	/**
	 * When false, `pump` leaves health requests unanswered.
	 */
	boolean otherAnswersHealth = true;
	/**
	 * Packets read by `pump` that no `awaitPacket` call has taken yet.
	 */
	LinkedList<P2PPacket> otherReceived = new LinkedList<P2PPacket>();

	@BeforeClass
	public static void startStunServer() throws Exception {
		stunServer = startStun();
	}

	@AfterClass
	public static void stopStunServer() {
		stunServer.stop();
	}

	static StunServer startStun() throws Exception {
		StunServer server = new StunServer(3478, InetAddress.getByName("127.0.0.1"), 3479, InetAddress.getByName("127.0.0.2"));
		server.start();
		return server;
	}

	@Before
	public void checkNat() throws Exception {
		// The list is static, so a `SetNatInfo` left over from the previous test would otherwise
		// be found.
		UnityPlayer.messages.clear();
		unity = new UnityP2P(SELF_ID, false);
		unity.checkP2PAvailable();
		natInfo = awaitMessage("SetNatInfo");
		String[] local = natInfo.split("[,@]");
		selfAddress = InetAddress.getByName(local[2]);
		selfPort = Integer.parseInt(local[3]);
		// Binds to the service's address on a free port. The 10 ms timeout keeps `pump` from
		// blocking.
		other = new DatagramSocket(0, selfAddress);
		other.setSoTimeout(10);
	}

	@After
	public void finish() {
		unity.finish();
		other.close();
	}

	@Test
	public void natCheckReportsOpenAccessAndErrorWithoutStunServer() throws Exception {
		InetAddress wlan0 = null;
		// Keeps the last IPv4 address of wlan0. The NAT info is expected to hold that same address
		// and port twice.
		for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
			if (address instanceof Inet4Address) {
				wlan0 = address;
			}
		}
		String ip = wlan0.getHostAddress();
		assertEquals(ip + "," + selfPort + "," + ip + "," + selfPort + "@AT02A1", natInfo);

		// A check whose port is taken reports the error and keeps the connection that works.
		DiscoveryInfo taken = new DiscoveryInfo(selfAddress, other.getLocalPort());
		taken.setPublicIP(selfAddress);
		taken.setOpenAccess();
		UnityPlayer.messages.clear();
		P2PService.getInstance().performDidFinishP2PAvailableCheck(taken);
		assertEquals("Error@error", awaitMessage("SetNatInfo"));
		connect();

		// Without a server the check must fail. `finally` restarts the server for the tests that
		// follow.
		stunServer.stop();
		try {
			UnityPlayer.messages.clear();
			unity.checkP2PAvailable();
			assertEquals("Error@error", awaitMessage("SetNatInfo"));
		} finally {
			stunServer = startStun();
		}
	}

	@Test
	public void keepsPunchingTheStunHostWhileNoPeerIsAdded() throws Exception {
		stunServer.stop();
		try {
			other.close();
			// Takes over the STUN host's port so that punches sent there arrive at `other`.
			other = new DatagramSocket(3478, InetAddress.getByName("127.0.0.1"));
			other.setSoTimeout(10);
			P2PPacket punch = awaitPacket(P2P.P2P_Type_Punch);
			assertEquals(SELF_ID, punch.srcPeerId);
		} finally {
			other.close();
			stunServer = startStun();
		}
	}

	@Test
	public void addPeerThenSendAndSendFinished() throws Exception {
		connect();
		// The sequence is 16 unsigned bits, as the ack carries it: after 65535 comes 0, then 1.
		Field nextSendId = P2PService.class.getDeclaredField("nextSendId");
		nextSendId.setAccessible(true);
		// Starts the counter two steps before the wrap, so the loop sees 65534, 65535, 0 and 1.
		nextSendId.setInt(P2PService.getInstance(), 65534);
		byte[] payload = "hello".getBytes();
		for (int expected : new int[] {65534, 65535, 0, 1}) {
			UnityPlayer.messages.clear();
			int seq = unity.sendData(OTHER_ID, payload);
			assertEquals(expected, seq);

			P2PPacket data = awaitPacket(P2P.P2P_Type_Data);
			assertEquals(seq, data.dataSeq);
			assertArrayEquals(payload, data.data);
			// Acks with the same sequence; the service must then report `SendFinished` with it.
			sendFromOther(P2P.P2P_Type_DataAck, seq, new byte[1]);
			assertEquals(String.valueOf(seq), awaitMessage("SendFinished"));
		}
	}

	@Test
	public void receiveAcksAndQueuesData() throws Exception {
		// -1 means that nothing is queued.
		assertEquals(-1, unity.receiveNext());
		byte[] payload = "from other".getBytes();
		sendFromOther(P2P.P2P_Type_Data, 7, payload);

		assertEquals(7, awaitPacket(P2P.P2P_Type_DataAck).dataSeq);
		long end = System.currentTimeMillis() + 5000;
		int sender = -1;
		// Received data reaches the queue only through the main looper, so the test idles it until
		// `receiveNext` returns the sender.
		while (sender == -1 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sender = unity.receiveNext();
		}
		assertEquals(OTHER_ID, sender);
		assertArrayEquals(payload, unity.receive);
		assertEquals(-1, unity.receiveNext());
	}

	@Test
	public void sendErrorsGiveTheirCodes() throws Exception {
		assertEquals(-1, unity.sendData(-1, new byte[1]));
		assertEquals(P2PSendException.P2PSERVICE_ERROR_ID_OUT_OF_RANGE, unity.errorType());
		assertEquals(-1, unity.sendData(OTHER_ID, new byte[1]));
		assertEquals(P2PSendException.P2PSERVICE_ERROR_PEER_NOT_FOUND, unity.errorType());
		// Even once added, the service's own id is reported as not found.
		unity.addPeer(SELF_ID, selfAddress.getHostAddress(), selfPort, selfAddress.getHostAddress(), selfPort);
		assertEquals(-1, unity.sendData(SELF_ID, new byte[1]));
		assertEquals(P2PSendException.P2PSERVICE_ERROR_PEER_NOT_FOUND, unity.errorType());

		unity.addPeer(OTHER_ID, selfAddress.getHostAddress(), other.getLocalPort(), selfAddress.getHostAddress(), other.getLocalPort());
		// The peer is added but never punches back, so it is not ready.
		assertEquals(-1, unity.sendData(OTHER_ID, new byte[1]));
		assertEquals(P2PSendException.P2PSERVICE_ERROR_PEER_NOT_READY, unity.errorType());

		// A Finish from the peer disposes it, and later sends report that the peer is done.
		sendFromOther(P2P.P2P_Type_Finish, 0, new byte[1]);
		assertEquals(String.valueOf(OTHER_ID), awaitMessage("UserDispose"));
		assertEquals(-1, unity.sendData(OTHER_ID, new byte[1]));
		assertEquals(P2PSendException.P2PSERVICE_ERROR_PEER_DONE, unity.errorType());
	}

	@Test
	public void silentPeerIsDisposedAfterHealthCheckTimeout() throws Exception {
		connect();
		otherAnswersHealth = false;
		// The wait is longer than the default 8000 ms to give the health check time to run out.
		assertEquals(String.valueOf(OTHER_ID), awaitMessage("UserDispose", 25000));
	}

	@Test
	public void finishSendsFinishPacketsAndClosesTheSocket() throws Exception {
		unity.addPeer(OTHER_ID, selfAddress.getHostAddress(), other.getLocalPort(), selfAddress.getHostAddress(), other.getLocalPort());
		unity.finish();

		P2PPacket finish = awaitPacket(P2P.P2P_Type_Finish);
		assertEquals(SELF_ID, finish.srcPeerId);
		assertEquals(OTHER_ID, finish.dstPeerId);
		// The kernel frees the port once the receive thread, woken by the close, has left its poll.
		long end = System.currentTimeMillis() + 2000;
		while (true) {
			try {
				// Binding the service's port succeeds only after its socket is closed; it retries
				// every 10 ms for up to 2 s.
				new DatagramSocket(selfPort, selfAddress).close();
				break;
			} catch (BindException e) {
				assertTrue("socket still open", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
	}

	/** addPeer, then the other phone punches back and answers the health request. */
	void connect() throws Exception {
		// The service punches first. The peer counts as ready only after `other` punches back and
		// the state changes, while `pump` keeps answering health requests.
		unity.addPeer(OTHER_ID, selfAddress.getHostAddress(), other.getLocalPort(), selfAddress.getHostAddress(), other.getLocalPort());
		assertEquals(OTHER_ID, awaitPacket(P2P.P2P_Type_Punch).dstPeerId);
		sendFromOther(P2P.P2P_Type_Punch, 0, new byte[1]);
		long end = System.currentTimeMillis() + 5000;
		while (P2PService.getInstance().getP2PPeers().get(OTHER_ID).state != P2PPeer.P2P_SERVICE_STATUS_READY) {
			assertTrue("peer not ready", System.currentTimeMillis() < end);
			pump();
		}
	}

	void sendFromOther(byte type, int seq, byte[] data) throws Exception {
		// Addressed to the service, with `OTHER_ID` as source and `SELF_ID` as destination.
		other.send(new P2PPacket().assemblePacket(selfAddress, selfPort, type, seq, OTHER_ID, SELF_ID, data));
	}

	static P2PPacket receive(DatagramSocket socket) throws Exception {
		// The buffer is larger than the 8000-byte payload cap checked in `P2PPacketTest`.
		DatagramPacket packet = new DatagramPacket(new byte[8100], 8100);
		socket.receive(packet);
		P2PPacket p2pPacket = new P2PPacket();
		// A packet that cannot be parsed fails the test instead of being skipped.
		assertTrue(p2pPacket.analyzePacket(packet));
		return p2pPacket;
	}

	/** Idles the main looper, and lets the other phone read what came and answer health requests. */
	void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			P2PPacket packet = receive(other);
			// Health requests are queued as well, so they can also be awaited.
			if (packet.type == P2P.P2P_Type_Health && otherAnswersHealth) {
				sendFromOther(P2P.P2P_Type_HealthAck, 0, new byte[1]);
			}
			otherReceived.add(packet);
		} catch (SocketTimeoutException e) {
		}
	}

	P2PPacket awaitPacket(byte type) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			for (P2PPacket packet : otherReceived) {
				if (packet.type == type) {
					// Returning right after `remove` means the iteration never continues over the
					// changed list.
					otherReceived.remove(packet);
					return packet;
				}
			}
			pump();
		}
		fail("no packet of type " + type);
		return null;
	}

	String awaitMessage(String method) throws Exception {
		return awaitMessage(method, 8000);
	}

	String awaitMessage(String method, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			synchronized (UnityPlayer.messages) {
				for (String[] message : UnityPlayer.messages) {
					// Index 1 holds the method and index 2 the argument. The first match is
					// returned and is not removed.
					if (message[1].equals(method)) {
						return message[2];
					}
				}
			}
			// `other` is still null during the `@Before` NAT check, so there the loop only idles
			// and sleeps.
			if (other != null) {
				pump();
			} else {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
		fail("no UnitySendMessage " + method);
		return null;
	}
}
