/*
 * Bridges P2PService to Unity. The constructor sets the verbose flag, registers four listeners and
 * initialises the service with the user's id. NAT info, peer loss and send completion are pushed
 * to the Unity object through UnitySendMessage. Received data is instead queued and pulled by
 * receiveNext. sendData reports failures through error_code, read back by errorType.
 */
package jp.syvovel.unityp2p;

import com.unity3d.player.UnityPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.welrefen.p2pservice.FinishSendEvent;
import jp.co.welrefen.p2pservice.FinishSendListener;
import jp.co.welrefen.p2pservice.NATInfoEvent;
import jp.co.welrefen.p2pservice.NATInfoListener;
import jp.co.welrefen.p2pservice.P2PSendException;
import jp.co.welrefen.p2pservice.P2PService;
import jp.co.welrefen.p2pservice.RecieveDataEvent;
import jp.co.welrefen.p2pservice.RecieveDataListener;
import jp.co.welrefen.p2pservice.StateChangeEvent;
import jp.co.welrefen.p2pservice.StateChangeListener;

public class UnityP2P {
    P2PService p2p;
    Long selfId;
    /**
     * Concurrent queue, so the receive listener can add while receiveNext polls, even from
     * different threads.
     */
    Queue<ReceiveData> receiveList;
    /**
     * -1 means the last sendData raised no P2PSendException.
     */
    int error_code = -1;

    /**
     * Payload of the item most recently taken by receiveNext; it stays set until the next
     * successful poll replaces it.
     */
    byte[] receive;

    NATInfoListener natInfoListener;
    StateChangeListener stateChangeListener;
    FinishSendListener finishSendListener;
    RecieveDataListener recieveDataListener;

    public static String bin2hex(byte[] data) {
        // Returns a fixed marker without looping when not verbose, since the result is only used
        // in debug output.
        if (P2PService.P2P_VERBOSE == false) {
            return "invisible";
        }
        StringBuffer sb = new StringBuffer();

        for (byte b: data) {
            // Masking gives the unsigned value: byte -1 becomes "ff" and byte 5 becomes "5", which
            // the padding below turns into "05".
            String s = Integer.toHexString(b & 0xff);
            //1桁ならば0をつける
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public UnityP2P(long userId, boolean isStageServer) {
        // Sets a static field, so the choice affects every P2PService logging check in the
        // process.
        P2PService.P2P_VERBOSE = isStageServer;
        selfId = userId;
        receiveList = new ConcurrentLinkedQueue<ReceiveData>();

        p2p = P2PService.getInstance();

        // NAT情報取得のリスナー設定
        natInfoListener = new NATInfoListener() {

            @Override
            public void notifyNATInfo(NATInfoEvent ev) {
                if (ev == null) {
                    jp.syvovel.debug.System.out.println("unityp2p : NATInfoEvent == null");
                    // A null event and an unavailable result both send the same "Error@error"
                    // string.
                    UnityPlayer.UnitySendMessage("MultiplayPluginObject", "SetNatInfo", "Error@error");
                    return;
                }

                jp.syvovel.debug.System.out.println("unityp2p : get nat info, available:" + ev.isP2PAvailable());
                if (ev.isP2PAvailable()) {

                    jp.syvovel.debug.System.out.println(
                                    "unityp2p : gl_ip:" + ev.getGlobalIp() + " gl_port:" + ev.getGlobalPort() +
                                    " lo_ip:" + ev.getLocalIp() + " lo_port:" + ev.getLocalPort() +
                                    " type:" + ev.getNatType());

                    String gl_natinfo = String.valueOf(ev.getGlobalIp()) + "," + ev.getGlobalPort();
                    String lo_natinfo = String.valueOf(ev.getLocalIp()) + "," + ev.getLocalPort();

                    // Format is "globalIp,globalPort,localIp,localPort@natType", for example
                    // "a,1,b,2@t".
                    UnityPlayer.UnitySendMessage("MultiplayPluginObject", "SetNatInfo", gl_natinfo + "," + lo_natinfo + "@" + ev.getNatType());
                } else {
                    UnityPlayer.UnitySendMessage("MultiplayPluginObject", "SetNatInfo", "Error@error");
                }
            }
        };

        // 状態変化のリスナ設定
        stateChangeListener = new StateChangeListener() {

            @Override
            public void notifyStateChange(StateChangeEvent ev) {
                jp.syvovel.debug.System.out.println("unityp2p : get state change, type:" + ev.getType());
                switch (ev.getType()) {
                    case SELF_NOT_AVAILABLE:
                    case PEER_NOT_AVAILABLE:
                        jp.syvovel.debug.System.out.println("unityp2p : state:" + ev.getStateObject());
                        // Any type other than the two above is ignored. For these two, the cast
                        // assumes the state object is a Long.
                        Long deadId = (Long) ev.getStateObject();
                        jp.syvovel.debug.System.out.println("unityp2p : deadId:" + deadId);
                        UnityPlayer.UnitySendMessage("MultiplayPluginObject", "UserDispose", deadId.toString());
                        break;
                    default:
                        break;
                }
            }
        };
        // データ送信が終わった段階のリスナー設定
        finishSendListener = new FinishSendListener() {

            @Override
            public void notifyFinishSend(FinishSendEvent ev) {
                jp.syvovel.debug.System.out.println("unityp2p : finish send, id:" + ev.getDstPeerId() + " seq:" + ev.getSeq());
                UnityPlayer.UnitySendMessage("MultiplayPluginObject", "SendFinished", ev.getSeq().toString());
            }

        };
        // データ受信のリスナー設定
        recieveDataListener = new RecieveDataListener() {

            @Override
            public void notifyRecieveData(RecieveDataEvent ev) {
                jp.syvovel.debug.System.out.println("unityp2p : receive data, id:" + ev.getSrcPeerId() + " datasize:" + ev.getData().length);
                jp.syvovel.debug.System.out.println("unityp2p : receive data = " + bin2hex(ev.getData()));

                ReceiveData rec = new ReceiveData();
                rec.data = ev.getData();
                rec.senderId = ev.getSrcPeerId();
                // Only queued here. Unity reads the entry later with receiveNext.
                receiveList.add(rec);
            }

        };

        p2p.addNATInfoListener(natInfoListener);
        p2p.addStateChangeListener(stateChangeListener);
        p2p.addFinishSendListener(finishSendListener);
        p2p.addRecieveDataListener(recieveDataListener);

        // Runs after all four listeners are registered, so they are in place while initialisation
        // runs.
        p2p.initWithPeerId(selfId);
    }

    // 状態変化リスナーを解除する
    public void prepareFinish() {
        if (stateChangeListener != null) {
            p2p.removeStateChangeListener(stateChangeListener);
            // Nulling the field makes repeated calls do nothing, including the call made again
            // from finish.
            stateChangeListener = null;
            jp.syvovel.debug.System.out.println("unityp2p prepare finish(remove state change)");
        }
    }

    // プラグイン終了処理
    void finish() {
        prepareFinish();

        p2p.removeNATInfoListener(natInfoListener);
        p2p.removeFinishSendListener(finishSendListener);
        p2p.removedRecieveDataListener(recieveDataListener);

        p2p.finish();
        jp.syvovel.debug.System.out.println("unityp2p finish");
    }

    // NAT情報取得
    public void checkP2PAvailable() {
        p2p.checkP2PAvailable();
        jp.syvovel.debug.System.out.println("unityp2p checkAvailable");
    }

    // 対戦相手のID/gl_ip/gl_port/lo_ip/lo_portを登録する
    public void addPeer(long peerId, String g_ip, int g_port, String l_ip, int l_port) {
        // Compares numerically after unboxing selfId; the device's own id is never added as a
        // peer.
        if (peerId != selfId) {
            jp.syvovel.debug.System.out.println("unityp2p addPeer:" + peerId + " gl_ip:" + g_ip + " gl_port:" + g_port + " lo_ip:" + l_ip + " lo_port:" + l_port);
            p2p.addPeer(peerId, g_ip, Integer.valueOf(g_port), l_ip, Integer.valueOf(l_port));
        }
    }

    // 送信
    public int sendData(long peerId, byte[] data) {
        jp.syvovel.debug.System.out.println("unityp2p : send data size:" + data.length);
        jp.syvovel.debug.System.out.println("unityp2p : send data = " + bin2hex(data));
        Long userId = peerId;
        jp.syvovel.debug.System.out.println("unityp2p : sendData for " + userId.intValue());
        int seq = -1;
        // Reset on every call, so errorType reflects only the most recent send.
        error_code = -1;

        try {
            seq = p2p.send(userId, data);
        } catch (P2PSendException e) {
            e.printStackTrace();
            error_code = e.getCode();
        }

        // Returns the sequence number from send, or -1 when P2PSendException was thrown, in which
        // case error_code holds the exception's code.
        return seq;
    }

    public int errorType() {
        return error_code;
    }

    public static class ReceiveData {
        byte[] data;
        Long senderId;
    }

    // メッセージ受信
    public int receiveNext() {
        // Returns -1 when the queue is empty and leaves receive unchanged. Otherwise it stores the
        // payload in receive and returns the sender id as an int, truncating ids beyond int range.
        ReceiveData rec = receiveList.poll();
        if (rec == null) {
            return -1;
        } else {
            receive = rec.data;
            return rec.senderId.intValue();
        }
    }
}
