package com.gartaria.android.device.relay.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import com.gartaria.android.communication.client.impl.protocol.HostProtocol;
import com.gartaria.android.communication.protocol.mqtt.MQTTProtocol;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.manager.DeviceManager;
import com.gartaria.stubs.StandInMqttRelay;
import com.gartaria.testing.BleFixture;
import com.gartaria.testing.Broker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MQTTRelayProtocolFactoryTest {

    private final BleFixture fixture = new BleFixture();
    private Broker broker;
    private StandInMqttRelay relay;
    private GartaRiaDevice bleDevice;

    @Before
    public void start() throws Exception {
        broker = new Broker();
        // These settings must be in place before the StandInMqttRelay is built, because its
        // constructor reads them to connect and to derive its topic key from the serial and the
        // net key.
        fixture.device.setMqttRelay("127.0.0.1", broker.port, "app-relay", "user", "secret", "net-key-7");
        relay = new StandInMqttRelay(fixture.device);
        bleDevice = DeviceManager.getDefaultInstance().create(fixture.protocol());
    }

    @After
    public void stop() throws Exception {
        DeviceManager.getDefaultInstance().clear();
        relay.close();
        broker.close();
    }

    @Test
    public void theRelayedDeviceAnswersThroughTheBroker() throws Exception {
        // The factory takes the BLE device, and create returns the protocol that talks through the
        // broker.
        MQTTProtocol protocol = new MQTTRelayProtocolFactory(bleDevice).create(RuntimeEnvironment.getApplication());
        GartaRiaDevice relayed = DeviceManager.newInstance().create(protocol, "relayed");

        assertEquals(HostProtocol.MQTT, protocol.getType());
        // The firmware resource changes only after the protocol exists, so the value read next
        // must come from the device at read time, through the broker and the relay's
        // device.answer.
        fixture.device.set("/3//3", "9.0");
        assertEquals("9.0", relayed.service.device.getFirmwareVersion().get());
        assertEquals(BleFixture.SERIAL, relayed.getSerialNumber());
        relayed.disconnect();
    }

    @Test
    public void theFactoryAndItsRelayInfoSurviveAParcel() throws Exception {
        MQTTRelayProtocolFactory.MqttRelayInfo info = MQTTRelayProtocolFactory.exportRelayInfos(bleDevice);
        assertEquals("tcp://127.0.0.1:" + broker.port, info.endpoint);
        assertNotEquals(-1, info.topics[0].indexOf(BleFixture.SERIAL));
        assertEquals(-1, info.topics[0].indexOf("net-key-7"));

        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        new MQTTRelayProtocolFactory(bleDevice).writeToParcel(parcel, 0);
        // Parcel data is read sequentially, so after rewinding, the two objects must be read back
        // in the order they were written: the info first, then the factory.
        parcel.setDataPosition(0);
        assertEquals(info, MQTTRelayProtocolFactory.MqttRelayInfo.CREATOR.createFromParcel(parcel));
        MQTTRelayProtocolFactory copy = MQTTRelayProtocolFactory.CREATOR.createFromParcel(parcel);

        // The restored copy is used once before its relay info is compared, so the check covers a
        // factory that was unparcelled and then used.
        copy.create(RuntimeEnvironment.getApplication());
        assertEquals(info, copy.getRelayInfo());
    }
}
