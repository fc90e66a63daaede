/*
 * Tests NetworkUtility's connectivity helpers under Robolectric shadows. It covers the active
 * network's state and type, the Wi-Fi address while the hotspot is off, and the internet check,
 * which dials the static host and port. One test overwrites those statics, so @After puts them
 * back.
 */
package com.gartaria.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gartaria.testing.BleFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so a loopback host and a closed port do not leak into later tests.
     */
    @After
    public void restoreTheInternetCheck() {
        NetworkUtility.INTERNET_CHECK_HOST = "8.8.8.8";
        NetworkUtility.INTERNET_CHECK_PORT = 53;
    }

    @Test
    public void theActiveNetworkGivesItsType() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network reports as connected and gives its type.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtility.isNetworkConnected(context));
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtility.CheckConnectivityType(context));

        // A mobile network that is still connecting still counts as connected, yet
        // CheckConnectivityType gives -1 for it instead of a type.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetworkUtility.isNetworkConnected(context));
        assertEquals(-1, NetworkUtility.CheckConnectivityType(context));
    }

    @Test
    public void theWifiAddressIsTheCurrentAddressWhileTheHotspotIsOff() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);

        assertFalse(NetworkUtility.isAccessPointEnabled(wifi));
        assertEquals("10.1.2.3", NetworkUtility.getCurrentIpAddress(context));
    }

    @Test
    public void theInternetCheckDialsItsSetting() throws Exception {
        // Port 0 lets the system pick a free port on loopback. The server only has to accept the
        // dial, so its backlog is one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NetworkUtility.INTERNET_CHECK_HOST = "127.0.0.1";
            NetworkUtility.INTERNET_CHECK_PORT = server.getLocalPort();
            List<Boolean> results = new ArrayList<>();
            // The result is delivered through a callback, so the test polls until one has arrived.
            NetworkUtility.internetCheck(results::add);
            BleFixture.await(() -> !results.isEmpty());
            assertEquals(List.of(true), results);
        }
        // The try block has closed the server while the statics still point at its port, so the
        // check must now fail.
        assertFalse(NetworkUtility.isInternetAvailable());
    }
}
