package com.gartaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.BLEProtocolFactory;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.stubs.StandInBleDevice;
import com.gartaria.stubs.StandInDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The stand-in device over BLE, and the link to it as an app makes it.
 */
public class BleFixture {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String SERIAL = "GR-000042";

    public final StandInDevice device = new StandInDevice(SERIAL);
    public final StandInBleDevice radio;

    public BleFixture() {
        // The adapter is enabled before the radio is made, since the radio's constructor takes its
        // remote device from this default adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radio = new StandInBleDevice(device, ADDRESS);
    }

    public BLEProtocol protocol() throws Exception {
        return new BLEProtocolFactory(ADDRESS.toLowerCase()).create(RuntimeEnvironment.getApplication());
    }

    public GartaRiaDevice connectedDevice() throws Exception {
        GartaRiaDevice device = GartaRiaDevice.fromProtocol(protocol());
        device.connect();
        return device;
    }

    /**
     * Runs the main looper until the condition holds, for AsyncTask results.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each wait is limited to 10 seconds and fails with an AssertionError, so a stuck
        // condition shows as a test failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met within 10 s");
            }
            // idle runs the tasks queued on the main looper, where AsyncTask callbacks are
            // delivered under Robolectric. The short sleep lets background threads move on before
            // the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
