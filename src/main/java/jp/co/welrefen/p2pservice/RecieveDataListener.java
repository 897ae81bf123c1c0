package jp.co.welrefen.p2pservice;

import java.util.EventListener;

/**
 * データを受信したことを通知するイベントの事後通知リスナーです
 *
 */
public interface RecieveDataListener extends EventListener {

	/**
	 * データを受信したことを通知する事後通知リスナーです。<br />
	 * 本リスナーを実装したインスタンスは、 {@link P2PService#addRecieveDataListener(RecieveDataListener)}  で登録してください。<br />
	 * 一度登録したリスナーは {@link P2PService#removedRecieveDataListener(RecieveDataListener)} で解除することができます
	 * @param ev {@link RecieveDataEvent} オブジェクト
	 */
	public void notifyRecieveData(RecieveDataEvent ev);

}
