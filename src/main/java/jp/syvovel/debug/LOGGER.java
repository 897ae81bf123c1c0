/*
 * Prints debug messages to standard output only while P2PService.P2P_VERBOSE is true.
 */
package jp.syvovel.debug;

import jp.co.welrefen.p2pservice.P2PService;

public class LOGGER {
    public static void debug(String mes) {
        if (P2PService.P2P_VERBOSE) {
            java.lang.System.out.println(mes);
        }
    }
}
