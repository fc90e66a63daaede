/*
 * Drives BLEProtocol against the BleFixture radio and simulated device. The tests cover
 * connecting, sending request frames and reading answers, falling back to small packets when the
 * MTU is refused, async sends, timeouts, refused notifications, failing characteristic reads and
 * lost links. Each test builds its own protocol from the fixture. A fixture.radio flag must be set
 * before the step it should affect.
 */
package com.gartaria.android.communication.protocol.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.gartaria.android.communication.client.impl.protocol.ConnectionState;
import com.gartaria.android.communication.client.impl.protocol.exception.ProtocolNotConnectedException;
import com.gartaria.android.communication.client.impl.protocol.exception.TimeOutException;
import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.exception.CannotReadCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.CannotSetCharacteristicNotification;
import com.gartaria.testing.BleFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BLEProtocolTest {

    /**
     * The request frame is a leading byte 1, then the path length 5, then the five ASCII
     * characters of the path.
     */
    private static final byte[] GET_SERIAL = {1, 5, '/', '3', '/', '/', '2'};

    private final BleFixture fixture = new BleFixture();

    /**
     * Builds the expected answer frame: the UTF-8 body, one zero byte, then the status byte. An
     * empty body gives just {0, status}.
     */
    private static byte[] answer(String body, int status) {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[text.length + 2];
        System.arraycopy(text, 0, frame, 0, text.length);
        frame[text.length + 1] = (byte) status;
        return frame;
    }

    @Test
    public void sendsAFrameAndGetsTheAnswerInMtuMode() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        List<ConnectionState> states = new ArrayList<>();
        // The listener is added before connect so the whole sequence of states is recorded.
        protocol.addOnConnectionStatusChangeListener((newState, oldState) -> states.add(newState));
        protocol.connect();

        // 255 is the MTU the fixture grants when it accepts the larger size.
        assertEquals(255, protocol.getMTU());
        assertArrayEquals(answer(BleFixture.SERIAL, 69), protocol.send(GET_SERIAL));
        protocol.disconnect();
        assertEquals(List.of(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED), states);
    }

    @Test
    public void splitsFramesIn20BytePacketsWhenTheDeviceRefusesTheLargerMtu() throws Exception {
        // Makes the fixture keep the default 23-byte MTU, so frames travel in the 20-byte packets
        // exercised in BLEFramingTest.
        fixture.radio.refuseLargerMtu = true;
        String longName = "A name that takes more than one twenty-byte packet";
        // The name is longer than 20 bytes, so its answer has to be reassembled from several
        // packets.
        fixture.device.set("/33000//0", longName);
        BLEProtocol protocol = fixture.protocol();
        protocol.connect();

        assertEquals(23, protocol.getMTU());
        // Leading byte 1, then the length byte 9 matching the 9-character path.
        byte[] request = {1, 9, '/', '3', '3', '0', '0', '0', '/', '/', '0'};
        assertArrayEquals(answer(longName, 69), protocol.send(request));

        byte[] data = new byte[45];
        Arrays.fill(data, (byte) 0x5A);
        // Builds a write request: leading byte 3, length 9, the path, a big-endian int address of
        // 70, then 45 data bytes. Since 2 + 9 + 4 + 45 = 60 fills the buffer exactly, array() adds
        // no padding.
        ByteBuffer write = ByteBuffer.allocate(60).put(new byte[]{3, 9}).put("/33003//0".getBytes(StandardCharsets.US_ASCII)).putInt(70).put(data);
        assertArrayEquals(answer("", 68), protocol.send(write.array()));
        // The data must land in simulated device memory at address 70, the address written into
        // the request.
        assertArrayEquals(data, fixture.device.memory(70, 45));
    }

    @Test
    public void sendAsyncHandsTheAnswerToTheEvent() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        protocol.connect();
        CompletableFuture<byte[]> answer = new CompletableFuture<>();
        // The answer comes through a callback, so the future carries it to this thread with a
        // 5-second bound.
        protocol.sendAsync(GET_SERIAL, answer::complete);
        assertArrayEquals(answer(BleFixture.SERIAL, 69), answer.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void sendWhileDisconnectedFailsAndReportsTheError() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        List<Throwable> errors = new ArrayList<>();
        protocol.addOnErrorListener(errors::add);

        // No connect was made. The same exception object must be thrown, passed to the error
        // listener and kept as the last error.
        Exception error = assertThrows(ProtocolNotConnectedException.class, () -> protocol.send(GET_SERIAL));
        assertEquals(List.of(error), errors);
        assertSame(error, protocol.getLastError());
    }

    @Test
    public void aDeviceThatNeverAnswersTimesOut() throws Exception {
        fixture.radio.silent = true;
        BLEProtocol protocol = fixture.protocol();
        // Shortens the send timeout so the silent device makes send fail after 200 ms.
        protocol.getConfiguration().sendTimeoutMillis = 200;
        protocol.connect();

        assertThrows(TimeOutException.class, () -> protocol.send(GET_SERIAL));
        // A send timeout must not drop the link.
        assertTrue(protocol.isConnected());
    }

    @Test
    public void aRefusedNotificationFailsTheConnection() throws Exception {
        fixture.radio.refuseNotification = true;
        BLEProtocol protocol = fixture.protocol();

        // connect throws when enabling the notification is refused, and the state must fall back
        // to DISCONNECTED.
        assertThrows(CannotSetCharacteristicNotification.class, protocol::connect);
        assertEquals(ConnectionState.DISCONNECTED, protocol.getConnectionStatus());
    }

    @Test
    public void aReadTheGattDoesNotStartFailsAndTheQueueGoesOn() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        protocol.connect();
        // Takes the LWM2M characteristic of the SPP-over-LE service from the connected GATT so it
        // can be read outside the protocol's send path.
        BluetoothGattCharacteristic characteristic = protocol.getGatt().getService(Constants.SERVICE_SPP_OVER_LE).getCharacteristic(Constants.CHARACTERISTIC_LWM2M);
        List<Exception> errors = new ArrayList<>();
        // The error is checked on the line right after read with no wait, so onError must be
        // called before read returns.
        new CharacteristicAdapter(protocol, characteristic, null).read(new CharacteristicAdapter.OnCharacteristicOperationResult() {
            @Override
            public void onResult(BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onError(BluetoothGattCharacteristic characteristic, Exception ex) {
                errors.add(ex);
            }
        });

        assertTrue(errors.get(0) instanceof CannotReadCharacteristicException);
        // A send after the failed read still completes, showing that the failure did not block the
        // operation queue.
        assertArrayEquals(answer(BleFixture.SERIAL, 69), protocol.send(GET_SERIAL));
    }

    @Test
    public void aLinkLostUnaskedSetsDisconnected() throws Exception {
        BLEProtocol protocol = fixture.protocol();
        protocol.connect();
        // The listener is registered after connect, so only states caused by the dropped link are
        // captured.
        List<ConnectionState> states = new ArrayList<>();
        protocol.addOnConnectionStatusChangeListener((newState, oldState) -> states.add(newState));

        fixture.radio.dropLink();

        assertEquals(List.of(ConnectionState.DISCONNECTED), states);
        // The drop did not come through disconnect, so it is flagged as unwanted.
        assertTrue(protocol.isUnwantedDisconnection());
    }
}
