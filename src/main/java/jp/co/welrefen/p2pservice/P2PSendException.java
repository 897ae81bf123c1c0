/*
 * Carries a numeric error code alongside the message, so callers of P2PService.send can branch on
 * why a send was refused or failed.
 */
package jp.co.welrefen.p2pservice;

public class P2PSendException extends Exception {

    public final static int P2PSERVICE_ERROR_ID_OUT_OF_RANGE      = 1;
    public final static int P2PSERVICE_ERROR_PEER_NOT_FOUND      = 2;
    public final static int P2PSERVICE_ERROR_PEER_NOT_READY       = 3;
    public final static int P2PSERVICE_ERROR_PEER_DONE              = 4;
    public final static int P2PSERVICE_ERROR_SEND_ERROR               = 101;

    public final static String P2PSERVICE_ERROR_MESSAGE_ID_OUT_OF_RANGE      = "peer id is out of range";
    public final static String P2PSERVICE_ERROR_MESSAGE_PEER_NOT_FOUND = "peer not found";
    public final static String P2PSERVICE_ERROR_MESSAGE_PEER_NOT_READY = "peer is not ready";
    public final static String P2PSERVICE_ERROR_MESSAGE_PEER_DONE       = "peer is done";
    public final static String P2PSERVICE_ERROR_MESSAGE_SEND_ERROR      = "other send error";

    /**
     * Codes 1 to 4 reject the send before any network work is done, while 101 wraps any failure
     * during address resolution or the transport send itself.
     */
    private int code;
    public P2PSendException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
    
}
