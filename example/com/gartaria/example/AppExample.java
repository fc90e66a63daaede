/*
 * Drives one full app session in a Robolectric test. It switches on the shadow Bluetooth adapter
 * and scans with BLEScanner until a CompletableFuture holds the first discovered address. It then
 * builds a GartaRiaDevice from a BLEProtocolFactory through the default DeviceManager and prints
 * identity values. Next it writes and reads an Integer variable through a
 * GenericVariableInteraction whose codec uses Helper's opaque conversions, and watches that
 * variable with its MonitorEngine while a second write happens. Each step uses the result of the
 * one before, so the calls cannot be reordered.
 */
package com.gartaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.gartaria.android.communication.protocol.ble.BLEProtocolFactory;
import com.gartaria.android.communication.protocol.ble.scanner.BLEScanner;
import com.gartaria.android.core.converter.EncoderDecoder;
import com.gartaria.android.core.util.Helper;
import com.gartaria.android.device.api.device.scanner.IOnDeviceDiscovered;
import com.gartaria.android.device.device.api.monitor.MonitorEngine;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.config.GenericVariable;
import com.gartaria.android.device.device.impl.manager.DeviceManager;
import com.gartaria.android.device.device.impl.targetvariable.GenericVariableInteraction;
import com.gartaria.stubs.StandInBleDevice;
import com.gartaria.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, against the stand-in device over BLE (Robolectric is the Android
 * host): scan, connect, read the device's identity, write a target variable, read it back and
 * watch it, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // BLEScanner below is built on the default adapter, so that adapter is switched on first
        // through its Robolectric shadow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBleDevice standIn = new StandInBleDevice(new StandInDevice("GR-000042"), "00:11:22:33:44:55");

        // complete only takes effect once, so the first discovered address wins and later
        // discoveries or a late scan error are ignored.
        CompletableFuture<String> found = new CompletableFuture<>();
        BLEScanner scanner = new BLEScanner(context, BluetoothAdapter.getDefaultAdapter());
        scanner.setOnDeviceDiscoveredCallback(new IOnDeviceDiscovered<BLEScanner.BLEScanData>() {
            @Override
            public void onDeviceDiscovered(BLEScanner.BLEScanData device) {
                found.complete(device.getDevice().getAddress());
            }

            @Override
            public void onScanFailed(Exception error) {
                found.completeExceptionally(error);
            }
        });
        // The callback is set before the scan starts, and the scan runs before advertise, so the
        // advertisement has a running scan and a listener to reach.
        scanner.start();
        standIn.advertise();
        // get throws TimeoutException after 5 s with no discovery, and ExecutionException when
        // onScanFailed completed the future.
        String address = found.get(5, TimeUnit.SECONDS);
        scanner.stop();
        System.out.println("Found " + address);

        GartaRiaDevice device = DeviceManager.getDefaultInstance().create(new BLEProtocolFactory(address).create(context));
        System.out.println("Serial number: " + device.getSerialNumber());
        System.out.println("Firmware version: " + device.service.device.getFirmwareVersion().get());
        System.out.println("Application: " + device.service.gartaria.getAppName().get());

        GenericVariableInteraction<Integer> setPoint = new GenericVariableInteraction<>(device.service.target, new GenericVariable(16, 2),
                new EncoderDecoder<Integer, byte[]>() {
                    @Override
                    public Integer decode(byte[] encoded) {
                        return Helper.OpaqueToInt(encoded);
                    }

                    @Override
                    public byte[] encode(Integer value) {
                        return Helper.IntToOpaque(value, 2);
                    }
                });
        // 215 and later 230 pass through the codec above, which encodes them into two bytes before
        // they reach the device.
        setPoint.write(215);
        System.out.println("Set point read back: " + setPoint.read());

        MonitorEngine<Integer> monitor = setPoint.getMonitor();
        monitor.start(new MonitorEngine.Options(50, false)).subscribe(value -> System.out.println("Set point now: " + value));
        // The sleeps give the monitor time to report the value before the write of 230 and then
        // the change after it.
        Thread.sleep(200);
        setPoint.write(230);
        Thread.sleep(300);
        monitor.stop();

        DeviceManager.getDefaultInstance().clear();
        System.out.println("Connected after clear: " + device.isConnected());
    }
}
