/*
 * Runs a singleton UDP peer-to-peer session in which a NAT check builds the transport, peers are
 * registered and hole-punched, and a periodic tick drives per-peer health checks.
 * performDidFinishP2PAvailableCheck swaps in a new P2P transport, starts receiving and reports the
 * NAT result. initWithPeerId stores the own peer id and starts the timer task. addPeer, send and
 * finish go through the transport, so they depend on a completed NAT check. Incoming packets reach
 * performDidRecieveData, which updates the shared peer map and fans events out to the listener
 * lists. A peer becomes READY only after both a punch-like packet and a health ack have arrived,
 * and send rejects peers still in INIT or already DONE.
 */
package jp.co.welrefen.p2pservice;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class P2PService {

    /**
     * P2P Service Version
     * コードの更新毎に更新する際はこの値も更新すること
     */
    public static final String P2PSERVICE_VERSION = "3.6";

	/**
	 * Gates almost every log line; the null-iterator and null-public-IP messages are logged
	 * regardless of this flag.
	 */
	public static boolean P2P_VERBOSE = false;
	
    /**
     * Hole Punchして死活監視する際の間隔
     */
    private static final int HOLE_PUNCH_TIME_MAX = 50;

    /**
     * 死活監視のリクエストを送る間隔
     */
    private static final int LIVE_CHECK_REQ_TIME_MAX = 10;
    
    /**
     * 死活監視のリクエストに対するレスポンスのタイムアウト
     */
    private static final int LIVE_CHECK_ACK_TIME_MAX = 50;

    /**
     * 死活監視の再送回数
     */
    private static final int LIVE_CHECK_RETRY_COUNT_MAX = 3;
            
	/**
	 * Created eagerly; the constructor is private, so every caller of getInstance shares this one
	 * object and all the state below.
	 */
	private static final P2PService instance = new P2PService();

	public static P2PService getInstance() {
		if (P2P_VERBOSE) {
			Log.v("P2PService", "getInstance");
		}
		return instance;
	}

	/**
	 * Set once by initWithPeerId so the timer task starts only once; later calls return early even
	 * when they pass a different peer id.
	 */
	private Boolean initialized = false;

	/**
	 * Stays null until the first NAT check that yields a transport; every punch, health, send and
	 * finish call goes through it.
	 */
	private P2P p2p;
	private DatagramSocket socket;

	/**
	 * Own public address from the last NAT check, compared in addPeer against each peer's global
	 * IP to pick the endpoint type.
	 */
	private String myGlobalIp;

    /**
     * Null until initialPunch first runs; after that, idle ticks in time() punch this address
     * directly instead of resolving the server name again.
     */
    private InetAddress dummyHolePunchServer = null;
    private Long myPeerId;

    private P2PService() {

	}

	private List<NATInfoListener> natInfoListener
	= new ArrayList<NATInfoListener>();
	private List<FinishSendListener> finishSendListener
	= new ArrayList<FinishSendListener>();
	private List<RecieveDataListener> recieveDataListener
	= new ArrayList<RecieveDataListener>();
	private List<StateChangeListener> stateChangeListener
	= new ArrayList<StateChangeListener>();

	/**
	 * Next sequence number handed out by send; it wraps, so returned ids stay within 0..0xFFFF.
	 */
	int nextSendId;
	
	/**
	 * Registered peers keyed by peer id, in insertion order; adding an existing id replaces the
	 * old entry, and its handshake progress with it.
	 */
	private Map<Long, P2PPeer> p2pPeers = new LinkedHashMap<Long, P2PPeer>();
	
	/**
	 * Ids whose punch packet arrived before that peer was added; time() consumes each entry once
	 * the matching peer exists in INIT state.
	 */
	private Set<Long> punchedPeers = new HashSet<Long>();

    /**
     * Counts ticks spent with no registered peers, driving the periodic STUN re-punch.
     */
    private Integer holePunchTimeTick;

    /**
     * Remembers the server address and punches it with target peer id 0, which keeps a NAT mapping
     * alive while no peers exist; p2p must already be set.
     */
    public void initialPunch(final InetAddress dstAddress) {

        dummyHolePunchServer = dstAddress;

        final int dstPort = StunTestAsyncTask.getStunServerPort();

    	if (P2P_VERBOSE) { 
            Log.v("P2PService", "initialPunch() hole punching:" + dstAddress
                    + " " + dstPort);
    	}

        p2p.punch(dstAddress, dstPort, this.myPeerId, 0L);
    }

    /**
     * One timer tick, which refreshes the STUN mapping when idle and then advances each peer's
     * health-check state. With a request interval of 10 and an ack timeout of 50, a READY peer
     * sends a request on its 11th tick and enters WAIT_ACK. After the third 51-tick ack timeout
     * (the first send plus two resends) the peer becomes DONE.
     */
    public void time() {
    	
    	Iterator<Map.Entry<Long, P2PPeer>> it = p2pPeers.entrySet().iterator();
    	
    	if (it == null) {
    		Log.v("P2PService", " p2pPeers.entrySet().iterator() is null");
    		return;
    	}
    	
        // keep punching the STUN server while no peers are registered
        boolean p2pServiceReady = p2p != null & !it.hasNext();

        // On every 51st idle tick (the counter exceeds 50), a background task resolves the server
        // name if no address is stored yet; otherwise the stored address is punched again.
        if (p2pServiceReady) {
            holePunchTimeTick++;
            if (HOLE_PUNCH_TIME_MAX < holePunchTimeTick) {
                holePunchTimeTick = 0;
                if (dummyHolePunchServer == null) {

                	String stunServerAddress = StunTestAsyncTask.getStunServerAddress(myPeerId);
                	
                    try {
                        new GetByNameAsyncTask(this)
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[] { stunServerAddress });
                    } catch (final Exception e) {
                		if (P2P_VERBOSE) { 
                            Log.e("P2PService", e.getClass().getName() + ":"
                                    + e.getMessage());
                		}
                    }

                } else {
                    initialPunch(dummyHolePunchServer);
                }
            }
        }
                
    	while (it.hasNext()) {
    		
    		Map.Entry<Long, P2PPeer> entry = it.next();
    		
    		P2PPeer p =  entry.getValue();
    		
    		InetAddress dstAddress = null;
    		int dstPort = 0;
    		try {
    			// The endpoint follows the type chosen in addPeer, so peers behind the same public
    			// IP are addressed locally.
    			if (p.type == P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL) {
    				dstAddress = InetAddress.getByName(p.globalIp);
    				dstPort = p.globalPort;
    			} else {
    				dstAddress = InetAddress.getByName(p.localIp);
    				dstPort = p.localPort;
    			}
    		} catch (Exception e) {
    			if (P2P_VERBOSE) { 
    				Log.e("P2PService", e.getClass().getName() + ":"
    						+ e.getMessage());
    			}
    		}
    		
            // INIT and READY share the request timer, but only READY moves to WAIT_ACK, so an INIT
            // peer keeps sending requests until both handshake flags are set.
            if (p.state == P2PPeer.P2P_SERVICE_STATUS_INIT
                    || p.state == P2PPeer.P2P_SERVICE_STATUS_READY) {
                p.liveCheckReqTimeTick++;

                if (LIVE_CHECK_REQ_TIME_MAX < p.liveCheckReqTimeTick) {
                    // All three counters restart, so the ack timeout and retry count apply to this
                    // request alone.
                    p.liveCheckReqTimeTick = 0;
                    p.liveCheckAckTimeTick = 0;
                    p.liveCheckRetryCount = 0;

                    if (p.state == P2PPeer.P2P_SERVICE_STATUS_READY) {
                        p.state = P2PPeer.P2P_SERVICE_STATUS_WAIT_ACK;
                    }

                    if (P2P_VERBOSE) { 
                        Log.v("P2PService", "send health check request");
                    }
                    
                    p2p.sendHealth(dstAddress, dstPort, myPeerId, p.id);
                }

            } else if (p.state == P2PPeer.P2P_SERVICE_STATUS_WAIT_ACK) {
                // Leaving WAIT_ACK happens in performDidRecieveData, where a health ack sets READY
                // again because the punch flag is already true for such a peer.
                p.liveCheckAckTimeTick++;
                if (LIVE_CHECK_ACK_TIME_MAX < p.liveCheckAckTimeTick) {
                    p.liveCheckRetryCount++;

                    // Retry counts 1 and 2 resend the request, and count 3 ends the peer.
                    if (p.liveCheckRetryCount < LIVE_CHECK_RETRY_COUNT_MAX) {
                        p.liveCheckAckTimeTick = 0;
                        if (P2P_VERBOSE) {
                            Log.v("P2PService",
                                    "resend health check request: "
                                            + p.liveCheckRetryCount);
                        }
                        p2p.sendHealth(dstAddress, dstPort, myPeerId, p.id);
                    } else {

                        if (P2P_VERBOSE) {
                            Log.v("P2PService", "health check timeout");
                        }

                        // time() no longer advances a DONE peer, send rejects it, and later health
                        // acks are ignored for it.
                        p.state = P2PPeer.P2P_SERVICE_STATUS_DONE;
                        StateChangeEvent stateChangeEvent = new StateChangeEvent();
                        stateChangeEvent
                                .setType(P2PServiceStateChangeType.PEER_NOT_AVAILABLE);
                        // Listeners receive the peer id as the state object, the same shape a
                        // finish packet produces.
                        stateChangeEvent.setStateObject(new Long(p.id));
                        
                        final Iterator<StateChangeListener> i = stateChangeListener
                                .iterator();
                        if (i != null) {
                            while (i.hasNext()) {
                                final StateChangeListener listener = i.next();
                                listener.notifyStateChange(stateChangeEvent);
                            }
                        }

                    }
                }
            }

            // Completes a punch that arrived before addPeer: the early id is consumed and the
            // punch flag set, and the peer becomes READY only if an ack has also come in.
            if (p.state == P2PPeer.P2P_SERVICE_STATUS_INIT
                    && punchedPeers.contains(p.id)) {
                p.holePunchRecieved = true;
                punchedPeers.remove(p.id);
                if (p.healthCheckAckRecieved) {
                    p.state = P2PPeer.P2P_SERVICE_STATUS_READY;
                }
            }
    	}
    }

	/**
	 * Stores the own peer id and starts the background timer task; because of the initialized
	 * guard, the id cannot be changed after the first call.
	 */
	public void initWithPeerId(Long peerId) {
		
    	if (P2P_VERBOSE) {
    		Log.v("P2PService", "initWithPeerId");
    	}
		
		if (initialized) {
	    	if (P2P_VERBOSE) {
	    		Log.v("P2PService", "already initialize");
	    	}
			return;
		}
		
		myPeerId = peerId;
		
		if (P2P_VERBOSE) {
			Log.v("P2PService", "p2pservice version: " + P2PSERVICE_VERSION);
		}
		
		// Must be reset before the timer starts, since time() increments this Integer on every
		// idle tick.
		holePunchTimeTick = 0;

		new TimerAsyncTask(this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[]{""});
				
		initialized = true;
	}
	
	public Long getPeerId() {
		return myPeerId;
	}
	
	/**
	 * Starts the STUN test on the thread pool and returns at once; a failure to start is only
	 * logged.
	 */
	public void checkP2PAvailable() {
		if (P2P_VERBOSE) {
			Log.v("P2PService", "checkP2PAvailable");
		}
		try{
			new StunTestAsyncTask(this).
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{""});
		} catch (final Exception e) {
			if (P2P_VERBOSE) {
				Log.e("P2PService", e.getClass().getName() + ":" + e.getMessage());
			}
		}
	}
	
	/**
	 * Applies a NAT check result by building a transport on the reported local endpoint and
	 * encoding the NAT type. Every NATInfoListener is notified whether or not a new transport was
	 * built.
	 */
	public void performDidFinishP2PAvailableCheck(DiscoveryInfo info) {
		
		if (P2P_VERBOSE) {
			Log.v("P2PService", "performDidFinishP2PAvailableCheck");
		}
		
		final NATInfoEvent event = new NATInfoEvent();
		
		// 新しい接続を作れなければ今の接続を残し、エラーとして通知する
		P2P newP2P = null;
		if (info != null) {
			try {
				newP2P = new P2P(this, info.getLocalIP(), info.getLocalPort());
			} catch (final Exception e) {
				if (P2P_VERBOSE) {
					Log.e("P2PService", e.getClass().getName() + ":" + e.getMessage());
				}
			}
		}
		
		if (newP2P != null) {
			
			if (this.p2p != null) {
				this.p2p.close();
			}
			this.p2p = newP2P;
			
			// The checks run in a fixed order and the first true flag wins; 0 remains when none
			// matches.
			int type = 0;
			if(info.isOpenAccess()){
				type = 2;
			}else if(info.isBlockedUDP()){
				type = 3;
			}else if(info.isFullCone()){
				type = 4;
			}else if(info.isRestrictedCone()){
				type = 5;
			}else if(info.isPortRestrictedCone()){
				type = 6;
			}else if(info.isSymmetric()){
				type = 7;
			}else if(info.isSymmetricUDPFirewall()){
				type = 8;
			}
			
			char isPossible = '0';
			if(info.isP2PAvailable()){
				isPossible = '1';
			}

			// Produces a two-digit type followed by a 0/1 availability flag; for example,
			// restricted cone with P2P available gives AT05A1.
			final String natType = String.format("AT%02dA%c", type, isPossible);
			
			InetAddress publicIP = info.getPublicIP();
			
			// Without a public IP, the new transport is still kept and receiving, but the event
			// reports P2P unavailable and carries no addresses.
			if (publicIP != null) {

				myGlobalIp = publicIP.getHostAddress();

				event.setP2PAvailable(info.isP2PAvailable());
				event.setGlobalIp(info.getPublicIP().getHostAddress());
				event.setGlobalPort(info.getPublicPort());
				event.setLocalIp(info.getLocalIP().getHostAddress());
				event.setLocalPort(info.getLocalPort());
				event.setNatType(natType);
			} else {
				event.setP2PAvailable(false);
				Log.e("P2PService", "publicIP is null");
			}
			
			// Receiving starts before listeners are told, so packets can already reach
			// performDidRecieveData by the time they react.
			p2p.receive();

		} else {
			
			event.setP2PAvailable(false);
			
			if (P2P_VERBOSE) {
				Log.v("P2PService", "network not available");
			}
		}
		
		final Iterator<NATInfoListener> i = natInfoListener.iterator();
		if (i != null) {
			while (i.hasNext()) {
				final NATInfoListener listener = i.next();
				listener.notifyNATInfo(event);
			}
		}
	}

	/**
	 * Listeners are called in registration order. A listener added twice is notified twice, and
	 * each remove drops one occurrence; the other listener lists below behave the same.
	 */
	public void addNATInfoListener(NATInfoListener natChecker) {
		natInfoListener.add(natChecker);
	}

	public void removeNATInfoListener(NATInfoListener natChecker) {
		natInfoListener.remove(natChecker);
	}
	
	public void requestAddress() {
	}

	public void addRequestAddressListener(EventListener requestAddressListener) {
	}

	/**
	 * Only the id and address fields of the given objects are used. Each entry goes through the
	 * five-argument addPeer, so its state is rebuilt and a punch is sent immediately.
	 */
	public void addPeers(P2PPeer[] peers) {

		if (P2P_VERBOSE) {
			Log.v("P2PService", "addPeers");
		}
		
		for (int i = 0; i < peers.length; i++) {
			addPeer(peers[i].id, peers[i].globalIp, peers[i].globalPort,
					peers[i].localIp, peers[i].localPort);
		}
	}

	/**
	 * Returns the live map itself, so any change the caller makes alters the service's peers.
	 */
	public Map<Long, P2PPeer> getP2PPeers() {
		return p2pPeers;
	}
	
	/**
	 * Single-address form, in which the same IP and port serve as both the global and the local
	 * endpoint.
	 */
	public void addPeer(Long peerId, String addrString, Integer port) {

		if (P2P_VERBOSE) {
			Log.v("P2PService", "addPeer");
		}
		
		addPeer(peerId, addrString, port, addrString, port);
	}

	public void addPeer(Long peerId, String globalIp, Integer globalPort,
			String localIp, Integer localPort) {

		if (P2P_VERBOSE) {
			Log.v("P2PService", "addPeer");
		}
		
		if (P2P_VERBOSE) {
			Log.v("P2PService", "peerId:" + peerId);
		}
		if (P2P_VERBOSE) {
			Log.v("P2PService", "global ip:" + globalIp);
		}
		if (P2P_VERBOSE) {
			Log.v("P2PService", "global port:" + globalPort);
		}
		if (P2P_VERBOSE) {
			Log.v("P2PService", "local ip:" + localIp);
		}
		if (P2P_VERBOSE) {
			Log.v("P2PService", "local port:" + localPort);
		}
		
		P2PPeer peer = new P2PPeer();
		peer.id = peerId;
		peer.globalIp = globalIp;
		peer.globalPort = globalPort;
		peer.localIp = localIp;
		peer.localPort = localPort;

		// A peer sharing our public IP is typed LOCAL, so time(), send and finish all address its
		// local endpoint.
		if (myGlobalIp != null && myGlobalIp.equals(globalIp)) {
			peer.type = P2PPeer.P2PPeerType.P2PPEER_TYPE_LOCAL;
		} else {
			peer.type = P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL;
		}

		// Fresh INIT state with both handshake flags cleared; READY needs both a punch-like packet
		// and a health ack.
		peer.liveCheckAckTimeTick = 0;
		peer.liveCheckReqTimeTick = 0;
		peer.liveCheckRetryCount = 0;
		peer.state = P2PPeer.P2P_SERVICE_STATUS_INIT;

		peer.healthCheckAckRecieved = false;
		peer.holePunchRecieved = false;

		p2pPeers.put(peerId, peer);

		InetAddress dstAddress = null;
		int dstPort = 0;
		try {
			if (peer.type == P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL) {
				dstAddress = InetAddress.getByName(globalIp);
				dstPort = globalPort;
			} else {
				dstAddress = InetAddress.getByName(localIp);
				dstPort = localPort;
			}
		} catch (final Exception e) {
			if (P2P_VERBOSE) {
				Log.e("P2PService", e.getClass().getName() + ":" + e.getMessage());
			}
		}

		// The first punch goes out at once rather than on a tick, and it needs the transport from
		// a completed NAT check.
		p2p.punch(dstAddress, dstPort, this.myPeerId, peerId);
	}

	/**
	 * Validates the peer, takes the next sequence id, hands data and id to the transport, and
	 * returns that id.
	 */
	public Integer send(Long dstPeerId, byte[] data) throws P2PSendException {

		if (P2P_VERBOSE) {
			Log.v("P2PService", "send");
		}
		
		if (dstPeerId < 0) {
			throw new P2PSendException(P2PSendException.P2PSERVICE_ERROR_ID_OUT_OF_RANGE, 
            		P2PSendException.P2PSERVICE_ERROR_MESSAGE_ID_OUT_OF_RANGE);
		}
		
		P2PPeer peer = p2pPeers.get(dstPeerId);
		
    	if (peer == null) {
    		throw new P2PSendException(P2PSendException.P2PSERVICE_ERROR_PEER_NOT_FOUND, 
    				P2PSendException.P2PSERVICE_ERROR_MESSAGE_PEER_NOT_FOUND);
    	}
		
		// WAIT_ACK peers still pass; only INIT and DONE are rejected, so sending continues while a
		// health check is pending.
		if (peer.state == P2PPeer.P2P_SERVICE_STATUS_INIT) {
    		throw new P2PSendException(P2PSendException.P2PSERVICE_ERROR_PEER_NOT_READY, 
    				P2PSendException.P2PSERVICE_ERROR_MESSAGE_PEER_NOT_READY);
		}
		
		if (peer.state == P2PPeer.P2P_SERVICE_STATUS_DONE) {
    		throw new P2PSendException(P2PSendException.P2PSERVICE_ERROR_PEER_DONE, 
    				P2PSendException.P2PSERVICE_ERROR_MESSAGE_PEER_DONE);
		}
		
		int sid = -1;
		try {
			// As an example of the wrap, with nextSendId at 65536, sid is 65536, which exceeds
			// 0xFFFF, so 0 is used and the counter moves to 1.
			sid = nextSendId++;
			if (0xFFFF < sid) {
				sid = 0;
				nextSendId = 1;
			}
			
			InetAddress dstAddress = null;
			int dstPort = 0;
			if (peer.type == P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL) {
				dstAddress = InetAddress.getByName(peer.globalIp);
				dstPort = peer.globalPort;
			} else {
				dstAddress = InetAddress.getByName(peer.localIp);
				dstPort = peer.localPort;
			}
            p2p.send(dstAddress, dstPort, this.myPeerId, dstPeerId, sid, data);
            
		} catch (final Exception e) {
			if (P2P_VERBOSE) {
				Log.e("P2PService", e.getClass().getName() + ":" + e.getMessage());
			}
			throw new P2PSendException(P2PSendException.P2PSERVICE_ERROR_SEND_ERROR,
					P2PSendException.P2PSERVICE_ERROR_MESSAGE_SEND_ERROR);
		}
		
		return new Integer(sid);
	}

	public void addFinishSendListener(FinishSendListener finishSendListener) {
		this.finishSendListener.add(finishSendListener);
	}

	public void removeFinishSendListener(FinishSendListener finishSendListener) {
		this.finishSendListener.remove(finishSendListener);
	}

	/**
	 * Dispatches one received packet by type. For a known sender, the stored port of the endpoint
	 * in use is first overwritten with the packet's dstPort, so later packets follow it.
	 */
	public void performDidRecieveData(P2PPacket packet) {
		
		if (P2P_VERBOSE) {
			Log.v("P2PService", "performDidRecieveData");
		}

		P2PPeer peer = p2pPeers.get(new Long(packet.srcPeerId));

		if (peer != null) {
            if (peer.type == P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL) {
                if (peer.globalPort != packet.dstPort) {
                	
                	if (P2P_VERBOSE) {
                		Log.e("P2PService", "differ peer.globalPort: "
                                + peer.globalPort + " packet port: "
                                + packet.dstPort);
                    }
                	
                    peer.globalPort = packet.dstPort;
                }
            } else {
                if (peer.localPort != packet.dstPort) {
                    
                	if (P2P_VERBOSE) {
                		Log.e("P2PService", 
                        		"differ peer.localPort: " + peer.localPort 
                        			+ " packet port: " + packet.dstPort);
                    }
                    
                	peer.localPort = packet.dstPort;
                }
            }
        } else {
        	if (P2P_VERBOSE) {
        		Log.e("P2PService", "peer " + packet.srcPeerId + " not found");
            }
        }

		// Data is delivered with the sender id and payload even when the sender is not a
		// registered peer.
		if (packet.type == P2P.P2P_Type_Data) {

			RecieveDataEvent recieveDataEvent = new RecieveDataEvent();
			recieveDataEvent.setSrcPeerId(new Long(packet.srcPeerId));
			recieveDataEvent.setData(packet.data);

			final Iterator<RecieveDataListener> i = recieveDataListener
					.iterator();
			if (i != null) {
				while (i.hasNext()) {
					final RecieveDataListener listener = i.next();
					listener.notifyRecieveData(recieveDataEvent);
				}
			}
		} else if (packet.type == P2P.P2P_Type_DataAck) {

			// The packet's data sequence becomes the event's seq, identifying which earlier send
			// was acknowledged.
			FinishSendEvent finishSendEvent = new FinishSendEvent();

			finishSendEvent.setDstPeerId(new Long(packet.srcPeerId));
			finishSendEvent.setSeq(new Integer(packet.dataSeq));

			final Iterator<FinishSendListener> i = finishSendListener
					.iterator();
			if (i != null) {
				while (i.hasNext()) {
					final FinishSendListener listener = i.next();
					listener.notifyFinishSend(finishSendEvent);
				}
			}
		} else if (packet.type == P2P.P2P_Type_Health) { // hole punching

			// Handled like a punch: the punch flag is set, and READY follows if the ack flag is
			// already set.
			if (peer != null) {
				peer.holePunchRecieved = true;
				if (peer.healthCheckAckRecieved) {
					peer.state = P2PPeer.P2P_SERVICE_STATUS_READY;
				}
			}
		} else if (packet.type == P2P.P2P_Type_HealthAck) {

			if (peer != null) {
				// DONE peers ignore late acks, so a timed-out peer is not revived through this
				// branch.
				if (peer.state != P2PPeer.P2P_SERVICE_STATUS_DONE) {
					// Restarting the request tick postpones the next health request by a full
					// interval.
					peer.liveCheckReqTimeTick = 0;
					
					peer.healthCheckAckRecieved = true;
					if (peer.holePunchRecieved) {
						peer.state = P2PPeer.P2P_SERVICE_STATUS_READY;
					}
	
					if (P2P_VERBOSE) {
						Log.v("P2PService", "recieve health ack");
					}				}
			}
		} else if (packet.type == P2P.P2P_Type_Punch) {
			if (peer != null) {
				
				peer.holePunchRecieved = true;
				if (peer.healthCheckAckRecieved) {
					peer.state = P2PPeer.P2P_SERVICE_STATUS_READY;
				}
			} else {
				// A punch from an unknown id is remembered so time() can apply it once addPeer
				// registers that id.
				punchedPeers.add(new Long(packet.srcPeerId));
			}
		} else if (packet.type == P2P.P2P_Type_Finish) { // peer not available

			// Listeners are notified even for unregistered senders, with the sender id as the
			// state object.
			if (peer != null) {
            	peer.state = P2PPeer.P2P_SERVICE_STATUS_DONE;
			}

			StateChangeEvent stateChangeEvent = new StateChangeEvent();
			stateChangeEvent.setType(P2PServiceStateChangeType.PEER_NOT_AVAILABLE);
			stateChangeEvent.setStateObject(new Long(packet.srcPeerId));
            
			final Iterator<StateChangeListener> i = stateChangeListener.iterator();
			if (i != null) {
				while (i.hasNext()) {
					final StateChangeListener listener = i.next();
					listener.notifyStateChange(stateChangeEvent);
				}
			}
		}
	}

	public void addRecieveDataListener(RecieveDataListener recieveDataListener) {
		this.recieveDataListener.add(recieveDataListener);
	}

	public void removedRecieveDataListener(
			RecieveDataListener recieveDataListener) {
		this.recieveDataListener.remove(recieveDataListener);
	}

	/**
	 * Sends a finish packet to every registered peer and closes the transport. It then forgets all
	 * peers and early punches; initialized stays true.
	 */
	public void finish() {
		
		if (P2P_VERBOSE) {
			Log.v("P2PService", "finish");
		}
		
		for (Long key : p2pPeers.keySet()) {
			P2PPeer peer = p2pPeers.get(key);
			
			InetAddress dstAddress = null;
			int dstPort = 0;
			try {
				if (peer.type == P2PPeer.P2PPeerType.P2PPEER_TYPE_GLOBAL) {
					dstAddress = InetAddress.getByName(peer.globalIp);
					dstPort = peer.globalPort;
				} else {
					dstAddress = InetAddress.getByName(peer.localIp);
					dstPort = peer.localPort;
				}
			} catch (final Exception e) {
				if (P2P_VERBOSE) {
					Log.e("P2PService", e.getClass().getName() + ":" + e.getMessage());
				}
			}
			p2p.finish(dstAddress, dstPort, this.myPeerId, peer.id);
		}

		if (this.p2p != null) {
		    this.p2p.close();
		}

		p2pPeers.clear();
		punchedPeers.clear();
	}

	/**
	 * PEER_NOT_AVAILABLE is raised either by the health-check timeout in time() or by a received
	 * finish packet.
	 */
	public static enum P2PServiceStateChangeType {
		SELF_NOT_AVAILABLE, PEER_NOT_AVAILABLE,
	};

	public void addStateChangeListener(StateChangeListener stateChangeListener) {
		this.stateChangeListener.add(stateChangeListener);
	}

	public void removeStateChangeListener(StateChangeListener stateChangeListener) {
		this.stateChangeListener.remove(stateChangeListener);
	}

}
