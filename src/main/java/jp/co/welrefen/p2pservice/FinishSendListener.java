/*
 * Callback receiving a FinishSendEvent through notifyFinishSend.
 */
package jp.co.welrefen.p2pservice;

import java.util.EventListener;

public interface FinishSendListener extends EventListener {
	public void notifyFinishSend(FinishSendEvent e);
}
