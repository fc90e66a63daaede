/*
 * Runs DataLogEngine against the fixture device and the test Broker. The engine reads packets from
 * the device's data log, publishes them to the topic and reports each step to the listener. Two
 * packets are logged before each test. Events go into a copy-on-write list because the engine
 * reports while the test polls it.
 */
package com.gartaria.android.device.datalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gartaria.android.communication.protocol.mqtt.GartaRiaMQTTClient;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.response.TapResponse;
import com.gartaria.testing.BleFixture;
import com.gartaria.testing.Broker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLogEngineTest {

    /**
     * The topic the engine publishes to and the subscriber listens on.
     */
    private static final String TOPIC = "datalog/" + BleFixture.SERIAL;

    private final BleFixture fixture = new BleFixture();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Broker broker;
    private GartaRiaDevice device;

    private final DataLogEngine.Listener listener = new DataLogEngine.Listener() {
        // Packets read from the device add no event, so only sends, counts, errors and the stop
        // show up.
        public void onPacketFromDevice(TapResponse response) {
        }

        public void onPacketSent(TapResponse response) {
            events.add("sent");
        }

        public void onPacketCountUpdate(int count) {
            events.add("count " + count);
        }

        public void onGetNextPacketError(Exception ex, TapResponse lastMessage) {
            events.add(ex);
        }

        // Records the packet that failed to publish rather than the exception, so the test can
        // compare instances.
        public void onUploadPacketError(Exception ex, TapResponse lastMessage) {
            events.add(lastMessage);
        }

        public void onStop() {
            events.add("stop");
        }
    };

    @Before
    public void start() throws Exception {
        broker = new Broker();
        device = fixture.connectedDevice();
        // Puts two packets into the device FIFO, in this order.
        fixture.device.logPacket(new byte[]{1, 2, 3});
        fixture.device.logPacket(new byte[]{4, 5});
    }

    @After
    public void stop() {
        broker.close();
    }

    /**
     * Uses a period of 10 and the given limit. The listener has to be set for any event to be
     * recorded.
     */
    private DataLogEngine engine(GartaRiaMQTTClient client, int limit) {
        DataLogEngine engine = new DataLogEngine().setDeviceClient(device).setMqttClient(client).setPeriod(10).setLimit(limit);
        engine.setListener(listener);
        return engine;
    }

    @Test
    public void movesTheFifoToTheBrokerInOrderUntilTheReadLimit() throws Exception {
        List<byte[]> received = new CopyOnWriteArrayList<>();
        MqttClient subscriber = new MqttClient(broker.endpoint(), "subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(TOPIC, (topic, message) -> received.add(message.getPayload()));
        GartaRiaMQTTClient client = new GartaRiaMQTTClient(broker.endpoint(), "datalog", TOPIC);
        client.connect();

        // The limit of 3 is above the two logged packets, so both are sent, the count is reported
        // as 0 and the engine stops.
        engine(client, 3).execute();

        BleFixture.await(() -> events.contains("stop"));
        assertEquals(List.of("sent", "sent", "count 0", "stop"), events);
        // Both packets arrive once each, in FIFO order.
        assertEquals(2, received.size());
        assertArrayEquals(new byte[]{1, 2, 3}, received.get(0));
        assertArrayEquals(new byte[]{4, 5}, received.get(1));
        subscriber.disconnect();
    }

    @Test
    public void aPublishFailureKeepsThePacketForTheFinalPublishAndStops() throws Exception {
        // This client is never connected, so every publish fails.
        GartaRiaMQTTClient notConnected = new GartaRiaMQTTClient(broker.endpoint(), "datalog", TOPIC);

        DataLogEngine engine = engine(notConnected, -1);
        engine.execute();

        BleFixture.await(() -> events.contains("stop"));
        assertTrue(engine.isCancelled());
        // Expects two upload errors for the same packet followed by the stop, with no "sent"
        // entry.
        assertEquals(3, events.size());
        // Both failures carry the same response object, the first packet {1, 2, 3}.
        assertSame(events.get(0), events.get(1));
        assertArrayEquals(new byte[]{1, 2, 3}, ((TapResponse<?>) events.get(0)).rawBody());
        // Only the first packet left the device; the second is still in its data log.
        assertEquals(1, fixture.device.dataLogSize());
    }
}
