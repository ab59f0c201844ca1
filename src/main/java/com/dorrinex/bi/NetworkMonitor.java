/*
 * Tracks whether the default network offers internet, for callers that poll isConnected. start
 * keeps the application context, registers a ConnectivityNetworkCallback on the main looper and
 * reads the state once. onNetworkChanged rewrites the volatile _connected, so any thread reads its
 * latest value.
 */
package com.dorrinex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells whether the default network has internet. Called from the game by name.
 */
public class NetworkMonitor
{
    private static Context _context;
    private static volatile boolean _connected;

    public static void start(Context context)
    {
        _context = context.getApplicationContext();
        // Changes arrive on the main thread.
        ConnectivityNetworkCallback.register(_context, new Handler(Looper.getMainLooper()));
        // The state is read here once, so isConnected is right before any change event arrives.
        onNetworkChanged();
    }

    public static void stop(Context context)
    {
        ConnectivityNetworkCallback.unregister(context.getApplicationContext());
    }

    /**
     * Re-reads the state of the default network.
     */
    static void onNetworkChanged()
    {
        // _context is set only by start; a call before it throws NullPointerException.
        ConnectivityManager connectivityMgr = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityMgr.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityMgr.getNetworkCapabilities(network);
        // No active network, or one without a capabilities record, counts as not connected.
        _connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isConnected()
    {
        return _connected;
    }
}
