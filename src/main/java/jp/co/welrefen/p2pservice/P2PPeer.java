/*
 * Holds one remote peer's two endpoints, which of them to use, and its health-check counters,
 * flags and state byte, all public so P2PService reads and changes them directly on each timer
 * tick and received packet.
 */
package jp.co.welrefen.p2pservice;

public class P2PPeer {

	public enum P2PPeerType {
		P2PPEER_TYPE_GLOBAL,
		P2PPEER_TYPE_LOCAL
		}
	
	public final static byte P2P_SERVICE_STATUS_INIT = 0;
	public final static byte P2P_SERVICE_STATUS_READY = 1;
	public final static byte P2P_SERVICE_STATUS_WAIT_ACK = 2;
	public final static byte P2P_SERVICE_STATUS_DONE = 3;

	
	public Long id;
	public String globalIp;
	public Integer globalPort;
	public String localIp;
	public Integer localPort;
	public P2PPeerType type;

	public Integer liveCheckReqTimeTick;
	public Integer liveCheckAckTimeTick;
	public Integer liveCheckRetryCount;
	public byte state;
	public boolean healthCheckAckRecieved;
	public boolean holePunchRecieved;
}
