/*
 * Turns network broadcasts into calls on registered NetworkChangeCallback objects. onReceive reads
 * the NetworkInfo extra of the intent: connected notifies enabled, and present but not connected
 * notifies disabled. Callbacks register and unregister through static methods, so they are shared
 * by every receiver instance.
 */
package lt.dalrazo.loto.app.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static, so registrations outlive any one receiver instance. A callback stays referenced
     * until it is detached.
     */
    private static List<NetworkChangeCallback> networkChangeCallbacks = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the NetworkInfo extra notifies no one.
        if (isNetworkAvailable(intent)) {
            notifyNetworkEnabled();
        } else if (intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO) != null) {
            notifyNetworkDisabled();
        }
    }

    private boolean isNetworkAvailable(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A callback already in the list is not added again, so each gets one call per event.
     */
    public static void attachToNetworkChange(NetworkChangeCallback networkChangeCallback) {
        if (!networkChangeCallbacks.contains(networkChangeCallback))
            networkChangeCallbacks.add(networkChangeCallback);
    }

    public static void detachToNetworkChange(NetworkChangeCallback networkChangeCallback) {
        if (networkChangeCallbacks.contains(networkChangeCallback))
            networkChangeCallbacks.remove(networkChangeCallback);
    }

    /**
     * Callbacks are called in the order they were attached.
     */
    private void notifyNetworkEnabled() {
        if (networkChangeCallbacks.size() == 0)
            return;

        for (NetworkChangeCallback networkChangeCallback : networkChangeCallbacks)
            networkChangeCallback.onNetworkEnabled();
    }

    private void notifyNetworkDisabled() {
        if (networkChangeCallbacks.size() == 0)
            return;

        for (NetworkChangeCallback networkChangeCallback : networkChangeCallbacks)
            networkChangeCallback.onNetworkDisabled();
    }

}
