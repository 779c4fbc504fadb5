package com.norvirel.Frameworks.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Register for ConnectivityManager.CONNECTIVITY_ACTION; every change tells the listeners whether the
 * device is online now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final List<NetworkStateReceiverListener> _listeners = new ArrayList<>();

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is checked from the active network rather than read from the intent, so all
        // listeners get the same current answer.
        boolean online = NetworkUtils.isOnline(context);

        // A copy, so a listener may remove itself while being notified.
        for (NetworkStateReceiverListener listener : new ArrayList<>(_listeners)) {
            if (online)
                listener.networkAvailable();
            else
                listener.networkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // Null and an already added listener are ignored, so each is called once per change.
        if (listener != null && !_listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        _listeners.remove(listener);
    }
}
