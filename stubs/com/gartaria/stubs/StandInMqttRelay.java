package com.gartaria.stubs;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Stand-in for the MQTT relay of a GartaRia device: a Paho client on the broker of the device's
 * relay settings that takes each request (Base64 text) from GARTARIA_DEV/serial_DEV/key/MESSAGE,
 * answers it with the device's own answer, and publishes that on .../COMMAND; the key is the
 * SHA-256, in hex, of "serial:netKey".
 */
public class StandInMqttRelay {

    private final MqttAsyncClient client;

    public StandInMqttRelay(StandInDevice device) throws Exception {
        String serial = device.get("/3//2");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((serial + ":" + device.get("/33002//5")).getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte b : digest) {
            key.append(String.format("%02X", b));
        }
        String topics = "GARTARIA_DEV/" + serial + "_DEV/" + key;
        client = new MqttAsyncClient("tcp://" + device.get("/33002//0") + ":" + device.get("/33002//1"), "relay-" + serial, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(device.get("/33002//3"));
        options.setPassword(device.get("/33002//4").toCharArray());
        client.connect(options).waitForCompletion(10000);
        client.subscribe(topics + "/MESSAGE", 1, (topic, message) -> {
            byte[] answer = device.answer(Base64.getDecoder().decode(message.getPayload()));
            client.publish(topics + "/COMMAND", Base64.getEncoder().encode(answer), 1, false);
        }).waitForCompletion(10000);
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion(10000);
        client.close();
    }
}
