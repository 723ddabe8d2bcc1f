package com.tellelin.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells its listeners whether the network is available, on the main thread: a new listener at
 * once when the state is known, and every listener on each connectivity change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final Set<NetworkStateReceiverListener> listeners = new LinkedHashSet<>();
    private Boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = NetworkConnectivityManager.isOnline(context);
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            notifyState(listener);
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected == null) {
            return;
        }
        if (connected) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
