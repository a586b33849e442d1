/*
 * Sets NetworkCapabilities on the active network, and sometimes on a second one, and checks the
 * plugin's answers. A network counts only with both INTERNET and VALIDATED; netWorkCheck is true
 * if the active or any other network counts, and GetInternetReachablity gives 0 without one, 1 for
 * cellular and 2 for Wi-Fi or ethernet.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** netWorkCheck, GetInternetReachablity and checkNetworkCapability on the device's networks. */
public class NetworkTest extends PluginTestBase {
    private ConnectivityManager cm() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Builds capabilities through the Robolectric shadow, one transport plus each capability
     * given.
     */
    private static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(nc).addCapability(capability);
        }
        return nc;
    }

    private static NetworkCapabilities validated(int transport) {
        return capabilities(transport, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private Network otherNetwork() {
        // Relies on the shadow ConnectivityManager listing at least one network besides the active
        // one, and fails loudly otherwise.
        for (Network network : cm().getAllNetworks()) {
            if (!network.equals(cm().getActiveNetwork())) {
                return network;
            }
        }
        throw new AssertionError("no second network");
    }

    @Test
    public void unreachableWithoutAValidatedNetwork() {
        // INTERNET without VALIDATED is not enough, even on Wi-Fi.
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(),
                capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertFalse(bij.netWorkCheck());
        assertEquals(0, bij.GetInternetReachablity());
    }

    @Test
    public void validatedCellularIsOne() {
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_CELLULAR));
        assertTrue(bij.netWorkCheck());
        assertEquals(1, bij.GetInternetReachablity());
    }

    @Test
    public void validatedWifiIsTwo() {
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(2, bij.GetInternetReachablity());
    }

    @Test
    public void fallsBackToAnotherValidatedNetwork() {
        // The active cellular network has no capabilities, so the answer of 2 comes from the
        // validated ethernet network found as a fallback.
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        shadowOf(cm()).setNetworkCapabilities(otherNetwork(), validated(NetworkCapabilities.TRANSPORT_ETHERNET));
        assertTrue(bij.netWorkCheck());
        assertEquals(2, bij.GetInternetReachablity());
    }

    @Test
    public void capabilityNeedsInternetAndValidated() {
        // null, and VALIDATED without INTERNET, both answer false; only both together answer true.
        assertFalse(bij.checkNetworkCapability(null));
        assertFalse(bij.checkNetworkCapability(capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        assertTrue(bij.checkNetworkCapability(validated(NetworkCapabilities.TRANSPORT_WIFI)));
    }
}
