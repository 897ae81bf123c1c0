package jp.co.welrefen.p2pservice;

import java.util.EventListener;

/**
 * 自機やピアの状態が変化したことを通知するイベントの事後通知リスナーです
 *
 */
public interface StateChangeListener extends EventListener {

/**
 * 自機やピアの状態が変化したことを通知する事後通知リスナーです。<br />
 * 本リスナーを実装したインスタンスは、 {@link P2PService#addStateChangeListener(StateChangeListener)} で登録してください。<br />
 * 一度登録したリスナーは {@link P2PService#removeStateChangeListener(StateChangeListener)} で解除することができます
 * @param ev {@link StateChangeEvent}　オブジェクト
 */
	public void notifyStateChange(StateChangeEvent ev);
	
}
