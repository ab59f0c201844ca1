/*
 * Keeps one process-wide callback registered for the system default network, turning each
 * availability, loss, capability or link-property change into a NetworkMonitor.onNetworkChanged()
 * call run on the handler given at registration.
 */
package com.dorrinex.bi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

/**
 * Listens to default system network connectivity changes.
 */
class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback
{
    /**
     * Non-null exactly while registered; both static methods are synchronized so the null check
     * and assignment cannot race, and repeated register calls are ignored.
     */
    private static ConnectivityNetworkCallback _impl;

    public static synchronized void register(Context context, Handler handler)
    {
        if ( _impl == null )
        {
            _impl = new ConnectivityNetworkCallback();
            ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityMgr.registerDefaultNetworkCallback(_impl, handler);
        }
    }

    public static synchronized void unregister(Context context)
    {
        if ( _impl != null )
        {
            ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityMgr.unregisterNetworkCallback(_impl);
            // Cleared after unregistering so a later register creates and registers a fresh
            // callback.
            _impl = null;
        }
    }

    /**
     * Each override ignores its arguments, so NetworkMonitor only learns that something changed.
     */
    @Override
    public void onAvailable(Network network)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onLost(Network network)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        NetworkMonitor.onNetworkChanged();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        NetworkMonitor.onNetworkChanged();
    }
}
