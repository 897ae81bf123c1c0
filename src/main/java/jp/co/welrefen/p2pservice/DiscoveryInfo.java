package jp.co.welrefen.p2pservice;

import java.net.InetAddress;

/**
 * What Stun found: JSTUN's NAT type and public address, plus the local port that the mapping
 * belongs to.
 */
public class DiscoveryInfo extends de.javawi.jstun.test.DiscoveryInfo {
	private int localPort;
	
	/**
	 * localPort is the port of the socket that sent every STUN request, so the public IP and port
	 * found belong to this port.
	 */
	public DiscoveryInfo(InetAddress localIP, int localPort){
		super(localIP);
		this.localPort = localPort;
	}
	
	public int getLocalPort(){
		return this.localPort;
	}
	
	/**
	 * P2P is possible when a public address was found and UDP is neither blocked nor behind a
	 * symmetric NAT.
	 */
	public boolean isP2PAvailable(){
		return getPublicIP() != null && !isBlockedUDP() && !isSymmetric();
	}
}
