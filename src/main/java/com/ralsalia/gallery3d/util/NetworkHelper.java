/*
 * Tracks whether the device is online and over which kind of network, through one shared instance.
 * init binds to the application context, records the current status and registers a connectivity
 * broadcast receiver. On each broadcast the receiver computes the status again and notifies
 * listeners only when it differs from the last recorded one. isConnected and isMobileNetwork ask
 * the connectivity service afresh on each call; before init they report no network.
 */
package com.ralsalia.gallery3d.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's connectivity. After init, listeners hear each change of the network status on the
 * main thread.
 */
public class NetworkHelper {

    public enum NetworkStatus {
        /**
         * Every connected type other than Wi-Fi counts as WWAN; getNetworkStatus picks between the
         * two.
         */
        NetworkNotReachable, NetworkReachableViaWiFi, NetworkReachableViaWWAN
    }

    public interface NetworkListener {
        void onNetworkStatusChanged(NetworkStatus status);
    }

    private static NetworkHelper instance;

    /**
     * Copy-on-write lets a listener add or remove listeners during a callback without breaking the
     * loop in the receiver.
     */
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();
    private Context context;
    private NetworkStatus lastStatus;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkStatus status = getNetworkStatus();
            // Repeated broadcasts with an unchanged status are dropped; for example, two
            // broadcasts while still on Wi-Fi cause no callback.
            if (status != lastStatus) {
                lastStatus = status;
                for (NetworkListener listener : listeners) {
                    listener.onNetworkStatusChanged(status);
                }
            }
        }
    };

    public static synchronized NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    /**
     * Starts watching connectivity through the application context.
     */
    public void init(Context context) {
        // The application context outlives any activity that calls init, so the registered
        // receiver never holds an activity.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A second init with the same context returns here, so the receiver is not registered
        // twice.
        if (this.context == appContext) {
            return;
        }
        this.context = appContext;
        // Recorded before registering, so the first broadcast notifies listeners only on a real
        // change.
        lastStatus = getNetworkStatus();
        appContext.registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(NetworkListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each change once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return getNetworkStatus() != NetworkStatus.NetworkNotReachable;
    }

    public boolean isMobileNetwork() {
        return getNetworkStatus() == NetworkStatus.NetworkReachableViaWWAN;
    }

    private NetworkStatus getNetworkStatus() {
        if (context == null) {
            return NetworkStatus.NetworkNotReachable;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NetworkNotReachable;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI
                ? NetworkStatus.NetworkReachableViaWiFi : NetworkStatus.NetworkReachableViaWWAN;
    }
}
