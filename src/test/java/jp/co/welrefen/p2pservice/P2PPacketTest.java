/*
 * Checks `P2PPacket` by assembling a packet and parsing it back. The tests cover the 8000-byte
 * payload cap, a peer id above the `int` range, and the rejection of a cut or altered packet. They
 * also check the labels in `NATInfoEvent`'s text.
 */
package jp.co.welrefen.p2pservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class P2PPacketTest {

	/**
	 * Builds the packet with fixed values (loopback, port 9, sequence 5, destination peer 2), and
	 * parsing must succeed before any field is read.
	 */
	private static P2PPacket roundTrip(long srcPeerId, byte[] data) throws Exception {
		P2PPacket packet = new P2PPacket();
		assertTrue(packet.analyzePacket(new P2PPacket().assemblePacket(InetAddress.getLoopbackAddress(), 9,
				P2P.P2P_Type_Data, 5, srcPeerId, 2, data)));
		return packet;
	}

	@Test
	public void keepsAFullPayloadAndCutsALongerOne() throws Exception {
		byte[] full = new byte[8000];
		Arrays.fill(full, (byte)7);
		assertArrayEquals(full, roundTrip(1, full).data);

		byte[] tooLong = new byte[40000];
		Arrays.fill(tooLong, (byte)7);
		// A 40000-byte payload comes back as only its first 8000 bytes.
		assertArrayEquals(full, roundTrip(1, tooLong).data);
	}

	@Test
	public void keepsAPeerIdWithTheHighBitSet() throws Exception {
		// 3000000000 is above `Integer.MAX_VALUE` (2147483647), so a sign-extended read would
		// return a negative id and fail the test.
		assertEquals(3000000000L, roundTrip(3000000000L, new byte[1]).srcPeerId);
	}

	@Test
	public void rejectsForeignAndTruncatedPackets() throws Exception {
		DatagramPacket packet = new P2PPacket().assemblePacket(InetAddress.getLoopbackAddress(), 9,
				P2P.P2P_Type_Data, 5, 1, 2, new byte[100]);
		// With the last byte cut off, the packet is rejected.
		packet.setLength(packet.getLength() - 1);
		assertFalse(new P2PPacket().analyzePacket(packet));
		// The full length is restored but the first byte is overwritten, so the rejection has to
		// come from the header check.
		packet.getData()[0] = 'X';
		packet.setLength(packet.getLength() + 1);
		assertFalse(new P2PPacket().analyzePacket(packet));
	}

	@Test
	public void natInfoShowsEachPortUnderItsOwnLabel() {
		NATInfoEvent event = new NATInfoEvent();
		event.setGlobalPort(40000);
		event.setLocalPort(50000);
		String text = event.toString();
		assertTrue(text, text.contains("public port: 40000\n"));
		assertTrue(text, text.contains("local port: 50000\n"));
	}
}
