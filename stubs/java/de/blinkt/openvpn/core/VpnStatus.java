// Replacement of the OpenVPN library's VpnStatus, written for this project: hands connection states to listeners.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // A new listener hears no earlier state here, whereas the library's VpnStatus hands it the
        // last state at once.
        listeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resid, level);
        }
    }

    public static void logError(int resid) {
        Log.e("OpenVPN", "error, string resource 0x" + Integer.toHexString(resid));
    }
}
