/*
 * Exercises TapCall against the fixture device. The tests cover synchronous execute and get,
 * asynchronous enqueue with an ICallback, error statuses, cached reads and cancellation. The
 * callback records the body of a successful response, the status of an unsuccessful one, and the
 * Throwable of a failure.
 */
package com.gartaria.android.device.device.api.service.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.response.DeviceResponseError;
import com.gartaria.android.device.device.impl.response.ResponseError;
import com.gartaria.android.device.device.impl.response.TapResponse;
import com.gartaria.testing.BleFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapCallTest {

    private final BleFixture fixture = new BleFixture();
    private GartaRiaDevice device;
    private final List<Object> results = new ArrayList<>();

    private final ICallback<String> callback = new ICallback<String>() {
        @Override
        public void onResponse(ICall<String> call, TapResponse<String> response) {
            // An error status arrives here as an unsuccessful response, not through onFailure.
            results.add(response.isSuccessful() ? response.body() : response.getStatus());
        }

        @Override
        public void onFailure(ICall<String> call, Throwable t) {
            results.add(t);
        }
    };

    @Before
    public void connect() throws Exception {
        device = fixture.connectedDevice();
    }

    @Test
    public void executeGetAndEnqueueReadTheDevice() throws Exception {
        TapCall<String, ?> call = device.service.gartaria.getAppName();
        // A new call has not run yet.
        assertFalse(call.isExecuted());
        assertTrue(call.execute().isSuccessful());
        assertEquals("/apps/pump", device.service.gartaria.getAppPath().get());

        // The call object is enqueued after execute, and the answer comes back asynchronously, so
        // the test waits for it.
        call.enqueue(callback);
        assertTrue(call.isExecuted());
        BleFixture.await(() -> !results.isEmpty());
        assertEquals(List.of("Pump controller"), results);
        assertFalse(call.isCanceled());
    }

    @Test
    public void anErrorStatusFailsTheCall() throws Exception {
        // get throws an error status as a ResponseError.
        ResponseError error = assertThrows(ResponseError.class, () -> device.service.mqtt.getBrokerHostname().get());
        assertEquals("Device error 4.04", DeviceResponseError.create(error).getMessage());

        // Through enqueue the same kind of error reaches onResponse, so a status number is
        // recorded rather than a Throwable.
        device.service.mqtt.getClientId().enqueue(callback);
        BleFixture.await(() -> !results.isEmpty());
        assertEquals(List.of(132), results);
    }

    @Test
    public void aCachedCallDoesNotAskTheDeviceAgain() throws Exception {
        // The first read fills the cache with the fixture serial.
        assertEquals(BleFixture.SERIAL, device.getSerialNumber());
        // Changes the value on the simulated device behind the cache.
        fixture.device.set("/3//2", "GR-000043");
        // With true, the cached value comes back without asking the device.
        assertEquals(BleFixture.SERIAL, device.service.device.getSerialNumber().get(true));
        // Without the flag the device is read again, so the new value appears.
        assertEquals("GR-000043", device.service.device.getSerialNumber().get());
    }

    @Test
    public void aCancelledCallIsReportedCancelled() {
        TapCall<String, ?> call = device.service.device.getFirmwareVersion();
        call.enqueue(callback);
        // The call is cancelled right after enqueue, and no result is checked.
        call.cancel();
        assertTrue(call.isCanceled());
        // A cancelled call cannot be enqueued again.
        assertThrows(IllegalStateException.class, () -> call.enqueue(callback));
    }
}
