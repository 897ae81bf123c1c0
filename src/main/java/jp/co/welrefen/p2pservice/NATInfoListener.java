/*
 * Callback receiving a NATInfoEvent through notifyNATInfo.
 */
package jp.co.welrefen.p2pservice;

import java.util.EventListener;

public interface NATInfoListener extends EventListener {
	public void notifyNATInfo(NATInfoEvent e);
}
