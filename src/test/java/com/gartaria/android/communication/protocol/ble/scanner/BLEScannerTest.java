/*
 * Exercises BLEScanner under Robolectric. The tests start and stop a scan while the fixture radio
 * advertises, and forward scan failures. They also build scan filters from request options parsed
 * with Gson and recognise a device by the service bytes in its scan record. Every scanner made
 * here reports into the shared found, devices and failures collections.
 */
package com.gartaria.android.communication.protocol.ble.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;

import com.gartaria.android.communication.protocol.ble.Constants;
import com.gartaria.android.device.api.device.scanner.IOnDeviceDiscovered;
import com.gartaria.plugin.cordova.ble.models.RequestDeviceOptions;
import com.gartaria.testing.BleFixture;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerTest {

    private final BleFixture fixture = new BleFixture();
    /**
     * Holds one "address rssi" string per callback, so repeated sightings appear as repeated
     * entries.
     */
    private final List<String> found = new ArrayList<>();
    /**
     * A set of scan data, so equal sightings of one device collapse to a single entry.
     */
    private final Set<BLEScanner.BLEScanData> devices = new HashSet<>();
    private final List<Exception> failures = new ArrayList<>();

    /**
     * A null filter list selects the constructor without filters.
     */
    private BLEScanner scanner(List<ScanFilter> filters) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BLEScanner scanner = filters == null ? new BLEScanner(RuntimeEnvironment.getApplication(), adapter)
                : new BLEScanner(RuntimeEnvironment.getApplication(), adapter, filters);
        scanner.setOnDeviceDiscoveredCallback(new IOnDeviceDiscovered<BLEScanner.BLEScanData>() {
            @Override
            public void onDeviceDiscovered(BLEScanner.BLEScanData device) {
                found.add(device.getDevice().getAddress() + " " + device.getRssi());
                devices.add(device);
            }

            @Override
            public void onScanFailed(Exception error) {
                failures.add(error);
            }
        });
        return scanner;
    }

    @Test
    public void aRunningScanFindsTheDeviceUntilStopped() {
        BLEScanner scanner = scanner(null);
        scanner.start();
        fixture.radio.advertise();
        fixture.radio.advertise();
        scanner.stop();
        fixture.radio.advertise();
        // Two advertisements while the scan runs give two entries. The third, sent after stop,
        // gives none.
        assertEquals(List.of(BleFixture.ADDRESS + " -60", BleFixture.ADDRESS + " -60"), found);
        // Both sightings of the same device count as one set element, which relies on BLEScanData
        // equality.
        assertEquals(1, devices.size());
    }

    @Test
    public void aScanFailureReportsItsCode() {
        BLEScanner scanner = scanner(null);
        scanner.start();
        // Takes the callback the scanner registered with the shadowed LE scanner, so a failure can
        // be fired directly.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The failure must arrive as a BleScanError carrying the same code.
        assertEquals(ScanCallback.SCAN_FAILED_INTERNAL_ERROR, ((BleScanError) failures.get(0)).errorCode);
    }

    @Test
    public void requestDeviceOptionsBuildOneFilterPerService() {
        // The JSON holds two filter objects. The first lists the 16-bit UUID 180D and the
        // SPP-over-LE service; the second is empty. The test expects two filters from it, the
        // first for 180D.
        String json = "{\"filters\":[{\"services\":[\"180D\", \"" + Constants.SERVICE_SPP_OVER_LE + "\"]}, {}]}";
        List<ScanFilter> filters = new Gson().fromJson(json, RequestDeviceOptions.class).getScanFilters();
        // The short form 180D is expanded onto the Bluetooth base UUID.
        assertEquals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), filters.get(0).getServiceUuid().getUuid());
        assertEquals(2, filters.size());

        scanner(filters.subList(0, 1)).start();
        fixture.radio.advertise();
        // The fixture's advertisement does not match the 180D filter on its own.
        assertTrue(found.isEmpty());
        // The earlier scanner keeps running with its single filter and still rejects the
        // advertisement, so only one entry is added.
        scanner(filters).start();
        fixture.radio.advertise();
        assertEquals(1, found.size());
    }

    @Test
    public void anLeDeviceIsRecognisedByTheServiceInItsScanRecord() {
        // A 21-byte record with the 16 service bytes copied at index 5 and zeros before them.
        byte[] record = new byte[21];
        byte[] service = {0x7b, 0x0e, 0x47, 0x25, 0x14, (byte) 0xd3, 0x42, (byte) 0xcf, (byte) 0x9f, (byte) 0x8c, 0x5b, 0x2a, (byte) 0xc2, 0x16, 0x7b, 0x6c};
        System.arraycopy(service, 0, record, 5, 16);
        assertTrue(BLEScanner.IsGartaRiaBT(fixture.radio.bluetoothDevice, record));
        // Changing one of those bytes must make the check fail.
        record[5]++;
        assertTrue(!BLEScanner.IsGartaRiaBT(fixture.radio.bluetoothDevice, record));
    }
}
