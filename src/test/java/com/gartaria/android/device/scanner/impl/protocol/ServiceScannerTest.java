/*
 * Checks that ServiceScanner delivers results to its discovery callback only after a callback is
 * set and start is called, and that each result keeps its title, subtitle and protocol factory.
 */
package com.gartaria.android.device.scanner.impl.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.gartaria.android.communication.protocol.ble.BLEProtocolFactory;
import com.gartaria.android.device.api.device.scanner.IOnDeviceDiscovered;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServiceScannerTest {

    @Test
    public void resultsReachTheCallbackWithTheirFactory() {
        List<ServiceScanner.ScanResult> found = new ArrayList<>();
        ServiceScanner scanner = new ServiceScanner();
        // This result arrives before there is a callback or a started scan, and the count of one
        // below shows that it is neither delivered nor held back for later.
        scanner.notifyResult(ServiceScanner.ScanResult.MOCK("ignored", "no callback yet"));
        scanner.setOnDeviceDiscoveredCallback(new IOnDeviceDiscovered<ServiceScanner.ScanResult>() {
            @Override
            public void onDeviceDiscovered(ServiceScanner.ScanResult device) {
                found.add(device);
            }

            @Override
            public void onScanFailed(Exception error) {
            }
        });
        scanner.start();
        BLEProtocolFactory factory = new BLEProtocolFactory("00:11:22:33:44:55");
        scanner.notifyResult(ServiceScanner.ScanResult.MOCK("Pump", "BLE", factory));

        assertEquals(1, found.size());
        assertEquals("Pump BLE", found.get(0).getTitle() + " " + found.get(0).getSubTitle());
        // assertSame requires the very factory instance passed to MOCK.
        assertSame(factory, found.get(0).getProtcolFactory());
    }
}
