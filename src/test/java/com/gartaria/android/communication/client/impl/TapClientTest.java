/*
 * Runs TapClient over a connected BLE protocol from BleFixture under Robolectric, checking raw
 * frame requests and the Call wrapper built from a Command.
 */
package com.gartaria.android.communication.client.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gartaria.android.communication.client.impl.model.TapRequestFrame;
import com.gartaria.android.communication.client.impl.model.TapResponseFrame;
import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.device.device.api.service.builder.Call;
import com.gartaria.android.device.device.api.service.builder.ICall;
import com.gartaria.android.device.device.api.service.builder.ICallback;
import com.gartaria.android.device.device.impl.request.Command;
import com.gartaria.android.device.device.impl.response.TapResponse;
import com.gartaria.testing.BleFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapClientTest {

    private final BleFixture fixture = new BleFixture();
    private TapClient client;

    /**
     * JUnit makes a new instance per test, so each test has its own fixture and a client over a
     * protocol connected first.
     */
    @Before
    public void connect() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        protocol.connect();
        client = new TapClient(protocol);
    }

    @Test
    public void aGetReturnsTheResourceOrNotFound() throws Exception {
        TapResponseFrame serial = client.request(new TapRequestFrame(TapRequestFrame.GET, "/3//2", new byte[0]));
        // 69 is 2.05: class 2 in the top three bits and detail 5, a success.
        assertEquals(69, serial.getStatus());
        // The serial number comes back as its ASCII bytes.
        assertArrayEquals(BleFixture.SERIAL.getBytes(StandardCharsets.US_ASCII), serial.getData());

        TapResponseFrame unknown = client.request(new TapRequestFrame(TapRequestFrame.GET, "/3//99", new byte[0]));
        // 132 is 4.04, class 4 and detail 4: an unknown resource answers not found, with an empty
        // body.
        assertEquals(132, unknown.getStatus());
        assertEquals(0, unknown.getData().length);
    }

    @Test
    public void theLegacyCallExecutesEnqueuesAndClones() throws Exception {
        Call<String> call = new Call<>(client, new Command(TapRequestFrame.GET, "/3//3", new byte[0]), null, "getFirmwareVersion");
        // rawBody() gives the bytes as received, decoded here as UTF-8.
        assertEquals("8.4 2026-11-02", new String(call.execute().rawBody(), StandardCharsets.UTF_8));

        List<TapResponse<String>> responses = new ArrayList<>();
        // Call must override clone(), since ICall's default throws UnsupportedOperationException.
        ICall<String> copy = call.clone();
        copy.enqueue(new ICallback<String>() {
            @Override
            public void onResponse(ICall<String> call, TapResponse<String> response) {
                responses.add(response);
            }

            @Override
            public void onFailure(ICall<String> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        // The callback may run later on another thread, so the test waits until a response is
        // stored.
        BleFixture.await(() -> !responses.isEmpty());
        assertEquals(69, responses.get(0).getStatus());
    }
}
