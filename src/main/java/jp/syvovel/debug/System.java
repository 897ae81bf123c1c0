/*
 * Shadows java.lang.System inside this package, so that System.out.println calls print only when
 * P2PService.P2P_VERBOSE is set.
 */
package jp.syvovel.debug;

import jp.co.welrefen.p2pservice.P2PService;

public class System {
    public static class out {
        public static void println(String mes) {
            if (P2PService.P2P_VERBOSE) {
                // Fully qualified, because the bare name System in this package refers to this
                // class.
                java.lang.System.out.println(mes);
            }
        }
    }
}
