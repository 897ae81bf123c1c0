/*
 * Mutable holder handed to StateChangeListener, carrying a change type and an untyped object about
 * the change; both stay null until their setters run.
 */
package jp.co.welrefen.p2pservice;

/**
 * 状態が変化したことを通知するイベントのオブジェクトです
 *
 */
public class StateChangeEvent {
	private P2PService.P2PServiceStateChangeType type;
	/**
	 * UnityP2P casts this to Long for the SELF_NOT_AVAILABLE and PEER_NOT_AVAILABLE types.
	 */
	private Object stateObject;
	
	/**
	 * P2PServiceStateChangeTypeを格納します
	 */
	public void setType(P2PService.P2PServiceStateChangeType type) {
		this.type = type;
	}
	/**
	 * P2PServiceStateChangeType
	 */
	public P2PService.P2PServiceStateChangeType getType() {
		return type;
	}
	/**
	 * 状態遷移に関するオブジェクトを格納します
	 */
	public void setStateObject(Object stateObject) {
		this.stateObject = stateObject;
	}
	/**
	 * 状態遷移に関するオブジェクト
	 */
	public Object getStateObject() {
		return stateObject;
	}
	
	
}
