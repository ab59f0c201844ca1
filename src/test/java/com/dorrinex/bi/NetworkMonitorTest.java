/*
 * Checks NetworkMonitor against Robolectric's shadow ConnectivityManager in one ordered sequence.
 * Starting twice leaves a single registered callback, and the callback's capability and loss
 * events switch isConnected. stop removes the callback, so a later start registers anew. The steps
 * share NetworkMonitor's static state, so their order matters.
 */
package com.dorrinex.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void registersOnceFollowsChangesAndUnregisters() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        Network network = manager.getActiveNetwork();

        NetworkMonitor.start(context);
        NetworkMonitor.start(context);
        assertEquals(1, shadow.getNetworkCallbacks().size());
        // The shadow's initial active network lacks the internet capability, so the first read
        // gives false.
        assertFalse(NetworkMonitor.isConnected());

        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are stored in the manager before the event fires. onNetworkChanged
        // reads them from the manager, not from the event's argument.
        shadow.setNetworkCapabilities(network, internet);
        ConnectivityManager.NetworkCallback callback = shadow.getNetworkCallbacks().iterator().next();
        callback.onCapabilitiesChanged(network, internet);
        assertTrue(NetworkMonitor.isConnected());

        // With the active network info cleared, the re-read after onLost no longer finds internet.
        shadow.setActiveNetworkInfo(null);
        callback.onLost(network);
        assertFalse(NetworkMonitor.isConnected());

        NetworkMonitor.stop(context);
        assertTrue(shadow.getNetworkCallbacks().isEmpty());
        NetworkMonitor.start(context);
        assertEquals(1, shadow.getNetworkCallbacks().size());
        NetworkMonitor.stop(context);
    }
}
