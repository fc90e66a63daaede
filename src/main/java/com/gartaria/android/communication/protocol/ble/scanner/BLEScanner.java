/*
 * Runs a Bluetooth Low Energy scan through the platform BluetoothLeScanner and reports results to
 * one registered IOnDeviceDiscovered listener. start() builds low-latency settings and passes the
 * filter list given at construction, which by default matches only advertisements carrying the
 * SERVICE_SPP_OVER_LE service UUID. stop() ends the scan and any classic discovery. Results arrive
 * in the inner ScanCallback, are wrapped in a BLEScanData adapter and forwarded through
 * onDeviceDiscovered, while scan failures become a BleScanError. start() and stop() share the
 * mRunning flag, so a second start() is ignored until stop() has run.
 */
package com.gartaria.android.communication.protocol.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.Constants;
import com.gartaria.android.core.util.Helper;
import com.gartaria.android.device.api.device.scanner.IDeviceScanner;
import com.gartaria.android.device.api.device.scanner.IOnDeviceDiscovered;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BLEScanner implements IDeviceScanner<BLEScanner.BLEScanData> {


    private static final String TAG = "BLEScanner";

    /**
     * Builds the default filter list: a single ScanFilter on the SERVICE_SPP_OVER_LE service UUID,
     * so the platform delivers only such devices to the scan callback.
     */
    private static List<ScanFilter> createTapFilter() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder buildFilterTapService= new ScanFilter.Builder();
        buildFilterTapService.setServiceUuid(new ParcelUuid(Constants.SERVICE_SPP_OVER_LE));
        filters.add(buildFilterTapService.build());
        return filters;
    }

    private final BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    protected BLE_Callback mLeScanCallback;
    protected BLE_Callback_API21 mLeScanCallback_API21;
    private final Context mContext;
    /**
     * Guards against starting twice; start() sets it and only stop() clears it, including when
     * start() fails.
     */
    private boolean mRunning;
    private final List<ScanFilter> filters;
    private IOnDeviceDiscovered<BLEScanData> onDeviceDiscovered;

    /**
     * Places an integer identifier in the upper 32 bits of the most significant half of a fixed
     * UUID template. For i = 0x180D, value << 32 is 0x0000180D00000000, and ORing with MSB gives
     * 0x0000180D00001000; the least significant half is always LSB.
     */
    public static UUID convertUUIDFromInteger(int i)
    {

        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805F9B34FBL;
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }


    /**
     * Uses the default service-UUID filter from createTapFilter().
     */
    public BLEScanner(Context context, BluetoothAdapter bluetoothAdapter) {
        this(context, bluetoothAdapter, createTapFilter());
    }



    /**
     * The filter list is kept and reused on every start(). The ScanCallback instance is created
     * once here because stop() must pass the same instance that start() registered.
     */
    public BLEScanner(Context context, BluetoothAdapter bluetoothAdapter, List<ScanFilter> filters) {
        mBluetoothAdapter = bluetoothAdapter;
        mLeScanCallback_API21 = new BLE_Callback_API21();
        mContext = context;
        this.filters = filters;
    }

    @Override
    public void setOnDeviceDiscoveredCallback(IOnDeviceDiscovered<BLEScanData> onDeviceDiscovered) {
        this.onDeviceDiscovered = onDeviceDiscovered;
    }

    /**
     * Starts a Bluetooth Low Energy scan using the configured filters
     */
    @Override
    public void start() {
        // A repeated call while scanning is logged and ignored; call stop() first to restart.
        if (mRunning) {
            Log.w(TAG, "Scan is already running... ignoring this call");
            return;
        }

        // Set before the request so the catch branch can call stop(), which clears the flag again
        // and leaves the scanner able to restart.
        mRunning = true;
        Log.i(TAG, "Starting Bluetooth Low Energy scan...");
        try {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            // Every matching advertisement is reported, not only the first, using the low-latency
            // mode and no batching delay, so each result reaches onScanResult as soon as it is
            // seen.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            builder.setReportDelay(0);
            ScanSettings scanSettings = builder.build();
            // The scanner is fetched on each start rather than at construction. Any exception from
            // here, such as when no LE scanner is available, is logged and handled by stop().
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothScanner.startScan(this.filters,scanSettings, mLeScanCallback_API21);
        } catch (Exception e) {
            Log.e(TAG, "Cannot run bluetooth scan: " + e.getMessage(), e);
            this.stop();
        }
    }

    /**
     * Stop any scanning previously running
     */
    @Override
    public void stop() {
        try {
            // The scanner and discovery are only touched while the adapter is on; otherwise only
            // the flag is reset.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // leScanner still running, trying to stop it
                if (mBluetoothScanner != null) {
                    // Must be the same callback instance that start() passed to startScan.
                    mBluetoothScanner.stopScan(mLeScanCallback_API21);
                }

                // discovery still running, trying to cancel it
                mBluetoothAdapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while stopping ble scan: " + e.getMessage(), e);
        } finally {
            // Runs even when stopping throws, so a stale flag never blocks a later start().
            mRunning = false;
        }
    }


    /**
     * Single path for results from both callback types; with no listener registered, a result is
     * only logged.
     */
    protected void onDeviceDiscovered(BLEScanData device) {
        Log.v(TAG, "onDeviceDiscovered() "+device.getDevice().getName());
        if(onDeviceDiscovered != null) {
            onDeviceDiscovered.onDeviceDiscovered(device);
        }
    }

    /**
     * Checks for Bluetooth hardware through the package manager, whether or not the adapter is
     * switched on; isEnabled() checks the latter.
     */
    public boolean isAvailable() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                         CALLBACK                                      //
    ///////////////////////////////////////////////////////////////////////////

    class BLE_Callback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.v(TAG, "Scan result: " + device + " RSSI: " + rssi);
            // Unlike the ScanCallback path, this legacy callback applies IsGartaRiaBT itself
            // before reporting a device.
            if (BLEScanner.IsGartaRiaBT(device, scanRecord)) {
                BLEScanner.this.onDeviceDiscovered(new BluetoothDeviceAdpaterBeforeLollipop(device, rssi));
            }
        }

    }

    @TargetApi(21)
    private class BLE_Callback_API21 extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result is wrapped without further checks; only the ScanFilter list given to
            // startScan limits which devices arrive here.
            super.onScanResult(callbackType, result);
            Log.v(TAG, "Scan result: " + result);

            // Here we should check if device respect the search criteria?
            BLEScanner.this.onDeviceDiscovered(new BluetoothDeviceAdpaterFromLollipop(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed with error code: " + errorCode);
            BLEScanner.this.onScanFailed(errorCode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // TOOLS
    ///////////////////////////////////////////////////////////////////////////

    public interface BLEScanData {
        BluetoothDevice getDevice();
        int getRssi();
    }

    /**
     * Wraps the platform error code in a BleScanError for the listener; nothing happens when no
     * listener is set.
     */
    private void onScanFailed(int errorCode) {
        if(onDeviceDiscovered != null) {
            onDeviceDiscovered.onScanFailed(new BleScanError(errorCode));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ADAPTER
    ///////////////////////////////////////////////////////////////////////////

    public class BluetoothDeviceAdpaterFromLollipop implements BLEScanData {
        /**
         * Keeps the whole ScanResult and reads the device and RSSI from it on demand.
         */
        private final ScanResult result;

        public BluetoothDeviceAdpaterFromLollipop(ScanResult result) {
            this.result = result;
        }

        @Override
        public int getRssi() {
            return result.getRssi();
        }

        @Override
        public BluetoothDevice getDevice() {
            return result.getDevice();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return getDevice() == null;
            if (!(obj instanceof BLEScanData))
                return false;
            // Equality is by BluetoothDevice alone, against any BLEScanData, so repeated results
            // for one device compare equal whatever their RSSI or adapter type.
            return result.getDevice().equals(((BLEScanData) obj).getDevice());
        }

        @Override
        public int hashCode() {
            // Hashes the device alone to stay consistent with equals, so a set keeps one entry per
            // device.
            return Objects.hashCode(getDevice());
        }


    }

    /**
     * Holds the device and RSSI handed to the legacy LeScanCallback, which supplies no ScanResult
     * to wrap.
     */
    public class BluetoothDeviceAdpaterBeforeLollipop implements BLEScanData {
        private final BluetoothDevice device;
        private final int rssi;

        public BluetoothDeviceAdpaterBeforeLollipop(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        @Override
        public int getRssi() {
            return rssi;
        }

        @Override
        public BluetoothDevice getDevice() {
            return device;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return getDevice() == null;
            if (!(obj instanceof BLEScanData))
                return false;
            // Same device-only equality as the ScanResult adapter, so the two adapter types
            // compare equal for the same device.
            return device.equals(((BLEScanData) obj).getDevice());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getDevice());
        }

    }


    /**
     * Recognises a device from its type and advertisement. For an LE device it copies the 16 bytes
     * at offsets 5 to 20 of the raw record, so the record must be at least 21 bytes long, converts
     * them to hex and compares them, ignoring case, with a fixed 32-digit string. A classic device
     * must have an address containing "00:00:39" and a Bluetooth class whose string is "1f00". An
     * LE device with no record, or any other device type, is rejected.
     */
    public static boolean IsGartaRiaBT(BluetoothDevice device, byte[] scanRecord) {
        byte[] UUID = new byte[16];
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (scanRecord == null) {
                return false;
            }
            System.arraycopy(scanRecord, 5, UUID, 0, 16);
            return (Helper.ByteArrayToHexString(UUID).compareToIgnoreCase("7b0e472514d342cf9f8c5b2ac2167b6c") == 0);
        } else //check if classic BT device
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                return ((device.getAddress().lastIndexOf("00:00:39") != -1) && device.getBluetoothClass().toString().equals("1f00"));
            }
        return false;
    }


}
