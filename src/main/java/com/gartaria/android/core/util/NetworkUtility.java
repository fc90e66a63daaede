/*
 * Static helpers that answer connectivity questions for an Android app: whether a network is
 * active, whether the internet answers a TCP probe, which transport is connected, whether a Wi-Fi
 * hotspot is on, and which IP address the device presents. getCurrentIpAddress chains the others.
 * It tries the hotspot check, then the Wi-Fi connection info, then an interface scan, and falls
 * back to the hotspot address. The probe host, probe port and hotspot address are public mutable
 * statics read at call time, so reassigning them changes every later call.
 */
package com.gartaria.android.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtility {

    public static final String TAG = "NetworkUtility";

    public static String DEFAULT_HOTSPOT_IP = "192.168.43.1";

    public static String INTERNET_CHECK_HOST = "8.8.8.8";

    public static int INTERNET_CHECK_PORT = 53;

    /**
     * True as soon as the system reports any active network, without checking
     * NetworkInfo.isConnected, so a network still connecting counts; a missing ConnectivityManager
     * gives false.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    /**
     * Blocks for up to 1500 ms on a TCP connect to INTERNET_CHECK_HOST:INTERNET_CHECK_PORT, so on
     * Android it must run off the main thread. Any IOException, including timeout, counts as no internet.
     */
    public static boolean isInternetAvailable() {
        try {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(INTERNET_CHECK_HOST, INTERNET_CHECK_PORT), 1500);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Must be called on the main thread, as AsyncTask.execute requires; the probe runs on a worker
     * thread and the consumer gets the result back on the main thread. The returned task can be
     * cancelled, in which case AsyncTask skips onPostExecute and the consumer is never called.
     */
    public static InternetCheck internetCheck(InternetCheck.Consumer consumer) {
        InternetCheck task = new InternetCheck(consumer);
        task.execute();
        return task;
    }

    public static boolean useMobileData(final Context ctx) {
        final ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // Request a cellular network with internet access and bind the process to it
        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The method returns true once this request is registered, before any cellular network is
        // found; binding happens later in onAvailable, and only if such a network appears.
        cm.requestNetwork(req.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "onAvailable" + network);
                try {
                    // Once bound, sockets the process opens afterwards, such as the
                    // isInternetAvailable probe, go over the cellular network.
                    cm.bindProcessToNetwork(network);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "ConnectivityManager.NetworkCallback.onAvailable: ", e);
                }
            }
        });
        return true;
    }

    /**
     * Returns the ConnectivityManager TYPE_* constant of the active network only when it is
     * connected, and -1 otherwise, for example -1 while the active network is still connecting.
     */
    public static int CheckConnectivityType(Context ctx) {
        int network_type = -1;
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if( (netInfo != null) && (netInfo.isConnected()) )
        {
            network_type = netInfo.getType();
        }

        return network_type;
    }

    /**
     * Looks up getWifiApConfiguration by name among methods declared on the manager's runtime
     * class and invokes each match with no arguments. A failing invocation, such as an overload
     * that needs arguments, is logged and the scan continues. Null comes back when no match
     * succeeds or the manager is null.
     */
    public static WifiConfiguration getWifiApState(WifiManager wifiManager) {
        if (wifiManager == null) {
            return null;
        }
        Method[] methods = wifiManager.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals("getWifiApConfiguration")) {
                try {
                    return (WifiConfiguration) m.invoke(wifiManager);
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
        }
        return null;
    }

    public static boolean isAccessPointEnabled(WifiManager wifiManager) {
        if (wifiManager == null) {
            return false;
        }
        try {
            // getMethod finds only public methods, inherited ones included; its absence, or any
            // failure while invoking it, makes the result false.
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            // 13 is WIFI_AP_STATE_ENABLED
            return (Integer) method.invoke(wifiManager) == 13;
        } catch (Throwable ignored) {
            return false;
        }
    }



    public static class NoIpAvailable extends Exception {
        public NoIpAvailable(Exception e) {
            super("No IP available", e);
        }

        public NoIpAvailable() {
            super("No IP available");
        }
    }

    public static String getCurrentIpAddress(Context activity) {
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (isAccessPointEnabled(wm)) {
            return getAccessPointIpAddress();
        }
        if (wm != null) {
            try {
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                if (!ip.isEmpty() && !ip.equals("0.0.0.0")) {
                    return ip;
                }
            } catch (Throwable e) {
                // Any failure here, such as missing connection info, is only logged and falls
                // through to the interface scan.
                Log.d(TAG, e.getMessage(), e);
            }
        }

        String ip = null;
        try {
            ip = getIpAddressFromNetwork(true);
        } catch (SocketException e) {
            Log.d(TAG, e.getMessage(), e);
        }

        // A null from the scan, whether from no interfaces, no IPv4 address or a SocketException,
        // ends at the hotspot address.
        if (ip == null) {
            ip = getAccessPointIpAddress();
        }
        return ip;
    }

    /**
     * Walks interfaces in enumeration order and returns the first non-loopback address of the
     * requested family, or null when none exists. A host string containing a colon counts as IPv6.
     * IPv6 results lose their zone suffix and are upper-cased, so fe80::1%wlan0 becomes FE80::1.
     */
    public static String getIpAddressFromNetwork(boolean useIPv4) throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        if (networkInterfaces == null) {
            return null;
        }

        List<NetworkInterface> interfaces = Collections.list(networkInterfaces);
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress();
                    boolean isIPv4 = sAddr.indexOf(':') < 0;

                    if (useIPv4) {
                        if (isIPv4)
                            return sAddr;
                    } else {
                        if (!isIPv4) {
                            // drop the IPv6 zone suffix
                            int delim = sAddr.indexOf('%');
                            return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return the default hotspot IP
     */
    public static String getAccessPointIpAddress() {
        return DEFAULT_HOTSPOT_IP;
    }


    /**
     * Runs isInternetAvailable on a worker thread and hands the boolean to the consumer in
     * onPostExecute on the main thread.
     */
    public static class InternetCheck extends AsyncTask<Void, Void, Boolean> {
        private InternetCheck.Consumer mConsumer;
        public interface Consumer { void accept(Boolean internet); }

        public InternetCheck(InternetCheck.Consumer consumer) {mConsumer = consumer;}

        @Override
        protected Boolean doInBackground(Void... voids) { return NetworkUtility.isInternetAvailable();}

        @Override
        protected void onPostExecute(Boolean internet) { mConsumer.accept(internet); }
    }
}
