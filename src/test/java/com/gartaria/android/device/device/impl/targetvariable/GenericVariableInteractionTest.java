/*
 * Tests GenericVariableInteraction reading and writing a two-byte variable at a given
 * fixture-device address through the target service, converting with a 2-byte integer codec. It
 * also tests the variable's MonitorEngine, which publishes values only when they change and
 * reports failing reads on its events stream.
 */
package com.gartaria.android.device.device.impl.targetvariable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.gartaria.android.core.converter.EncoderDecoder;
import com.gartaria.android.core.util.Helper;
import com.gartaria.android.device.device.api.monitor.MonitorEngine;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.config.GenericVariable;
import com.gartaria.android.device.device.impl.response.DeviceResponseError;
import com.gartaria.testing.BleFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GenericVariableInteractionTest {

    /**
     * Converts between Integer and a 2-byte opaque value using Helper.
     */
    private static final EncoderDecoder<Integer, byte[]> SHORT = new EncoderDecoder<Integer, byte[]>() {
        @Override
        public Integer decode(byte[] encoded) {
            return Helper.OpaqueToInt(encoded);
        }

        @Override
        public byte[] encode(Integer value) {
            return Helper.IntToOpaque(value, 2);
        }
    };

    private final BleFixture fixture = new BleFixture();
    private GartaRiaDevice device;

    @Before
    public void connect() throws Exception {
        device = fixture.connectedDevice();
    }

    /**
     * Each variable is two bytes long at the given address.
     */
    private GenericVariableInteraction<Integer> variable(int address) {
        return new GenericVariableInteraction<>(device.service.target, new GenericVariable(address, 2), SHORT);
    }

    @Test
    public void aWrittenValueIsReadBack() throws Exception {
        GenericVariableInteraction<Integer> speed = variable(16);
        speed.write(1234);
        // 1234 is 0x04D2, stored high byte first.
        assertArrayEquals(new byte[]{0x04, (byte) 0xD2}, fixture.device.memory(16, 2));
        assertEquals(1234, (int) speed.read());
        // The variable keeps the codec it was given.
        assertSame(SHORT, speed.getBodyConverter());
    }

    @Test
    public void aWriteOrReadOutsideTheMemoryIsRefused() {
        // A two-byte variable at 255 is refused with status 128, for write and read alike.
        DeviceResponseError error = assertThrows(DeviceResponseError.class, () -> variable(255).write(1));
        assertEquals(128, error.getStatus());
        assertEquals(128, assertThrows(DeviceResponseError.class, () -> variable(255).read()).getStatus());
    }

    @Test
    public void theMonitorPublishesChangesOnlyAndReportsFailingReads() throws Exception {
        GenericVariableInteraction<Integer> speed = variable(32);
        speed.write(7);
        MonitorEngine<Integer> monitor = speed.getMonitor();
        List<Integer> values = new CopyOnWriteArrayList<>();
        List<Object> events = new CopyOnWriteArrayList<>();
        // Values and events go to copy-on-write lists because the monitor reports while the test
        // waits.
        monitor.start(new MonitorEngine.Options(20, false)).subscribe(values::add);
        monitor.events().subscribe(events::add);

        // The first poll publishes the current value 7.
        BleFixture.await(() -> values.size() == 1);
        speed.write(8);
        BleFixture.await(() -> values.size() == 2);
        // Gives the monitor time to read the unchanged 8 again, and no extra value may appear.
        Thread.sleep(100);
        assertEquals(List.of(7, 8), values);

        // A short timeout and a silent radio make the following polls fail.
        device.getProtocol().getConfiguration().sendTimeoutMillis = 50;
        fixture.radio.silent = true;
        // A failing read shows up on events, not as a value.
        BleFixture.await(() -> !events.isEmpty());
        monitor.stop();
        // No value is published once the reads fail.
        assertEquals(List.of(7, 8), values);
    }
}
