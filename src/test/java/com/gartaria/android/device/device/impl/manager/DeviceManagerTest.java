/*
 * Tests DeviceManager creating devices from a BLEProtocol. Creation connects, reads basic info,
 * and registers the device under a tag, which is the serial number when none is given. It reports
 * progress codes and created or removed devices to listeners. A failing creation must leave
 * nothing registered and close the connection it opened. remove and clear disconnect the devices.
 */
package com.gartaria.android.device.device.impl.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.device.device.api.exception.UnknownDeviceException;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.testing.BleFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private final BleFixture fixture = new BleFixture();
    private final DeviceManager manager = DeviceManager.newInstance();
    private final List<Object> events = new ArrayList<>();

    @Test
    public void createFromAProtocolRegistersTheDeviceUnderItsSerialNumber() throws Exception {
        // Progress codes and created devices go into the same list so their relative order can be
        // checked.
        manager.setProgressListener(events::add);
        // The cast picks the created-device overload, since events::add would fit the
        // removed-device listener as well.
        manager.addListener((DeviceManager.OnDeviceCreatedListener) events::add);

        GartaRiaDevice device = manager.create(fixture.protocol());

        assertTrue(device.isConnected());
        assertEquals(BleFixture.SERIAL, device.getTag());
        assertSame(device, manager.get(BleFixture.SERIAL));
        // The created-device event lands between the end of the basic read and the registration
        // code.
        assertEquals(List.of(CreateDeviceProgressCode.CONNECTING_TO_DEVICE, CreateDeviceProgressCode.CONNECTED_TO_DEVICE,
                CreateDeviceProgressCode.READ_BASIC_DEVICE_INFO_START, CreateDeviceProgressCode.READ_BASIC_DEVICE_INFO_END,
                device, CreateDeviceProgressCode.DEVICE_REGISTERED), events);
    }

    @Test
    public void aFailingReadRegistersNothingAndClosesTheConnectionItOpened() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        // A short timeout with the silent radio makes the basic read fail quickly, while
        // connecting still succeeds.
        protocol.getConfiguration().sendTimeoutMillis = 200;
        fixture.radio.silent = true;
        manager.setProgressListener(events::add);

        // This time the device is created with the explicit tag "pump".
        Exception error = assertThrows(Exception.class, () -> manager.create(protocol, "pump"));
        assertTrue(error.getMessage().startsWith("Reading basic configuration info failed"));
        // The manager opened the connection, so it must close it when creation fails.
        assertFalse(protocol.isConnected());
        assertFalse(manager.hasDevice("pump"));
        assertTrue(manager.getDevices().isEmpty());
        // Progress stops at the start of the read; no end or registration code follows.
        assertEquals(CreateDeviceProgressCode.READ_BASIC_DEVICE_INFO_START, events.get(events.size() - 1));
        assertThrows(UnknownDeviceException.class, () -> manager.get("pump"));
    }

    @Test
    public void removeAndClearDisconnectTheDevices() throws Exception {
        DeviceManager.OnDeviceRemovedListener removed = events::add;
        manager.addListener(removed);
        GartaRiaDevice first = manager.create(fixture.protocol(), "first");

        // remove notifies the removed listener at once.
        manager.remove(first);
        assertFalse(manager.hasDevice("first"));
        assertEquals(List.of(first), events);
        // The disconnect after remove completes asynchronously, so the test waits for it.
        BleFixture.await(() -> !first.isConnected());

        GartaRiaDevice second = manager.create(fixture.protocol(), "second");
        manager.clear();
        // clear disconnects before returning, since this is checked without waiting.
        assertFalse(second.isConnected());
        assertTrue(manager.getDevices().isEmpty());
        // clear does not notify the removed listener; the single event is from the earlier remove.
        assertEquals(1, events.size());
        // The first removal finds the listener, and the second no longer does.
        assertTrue(manager.removeListener(removed));
        assertFalse(manager.removeListener(removed));
    }
}
