/*
 * Wraps a Paho MqttAsyncClient that keeps its state in memory. connect, subscribe and disconnect
 * block on their tokens for up to TIMEOUT_MILLIS, while publish returns its delivery token at
 * once. The connect options are one shared object, so setCredentials only counts when called
 * before connect.
 */
package com.gartaria.android.communication.protocol.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Arrays;

/**
 * An MQTT client on one broker that publishes on one topic unless told another.
 */
public class GartaRiaMQTTClient {

    private static final long TIMEOUT_MILLIS = 10000;

    private final MqttAsyncClient client;
    private final String publishTopic;
    private final MqttConnectOptions options = new MqttConnectOptions();

    /**
     * @param endpoint broker URI, such as tcp://host:1883
     */
    public GartaRiaMQTTClient(String endpoint, String clientId, String publishTopic) throws MqttException {
        // MemoryPersistence keeps in-flight QoS state only for the life of the process.
        this.client = new MqttAsyncClient(endpoint, clientId, new MemoryPersistence());
        this.publishTopic = publishTopic;
        // With a clean session the broker keeps no subscriptions across connects, so they must be
        // made after each connect, as MQTTProtocol._connect does.
        options.setCleanSession(true);
    }

    public void setCredentials(String login, String password) {
        options.setUserName(login);
        // password must be non-null, since toCharArray is called on it.
        options.setPassword(password.toCharArray());
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public void connect() throws MqttException {
        client.connect(options).waitForCompletion(TIMEOUT_MILLIS);
    }

    public void subscribe(String[] topics, int qos) throws MqttException {
        int[] qosList = new int[topics.length];
        // Every topic gets the same QoS; two topics at QoS 1 give [1, 1].
        Arrays.fill(qosList, qos);
        client.subscribe(topics, qosList).waitForCompletion(TIMEOUT_MILLIS);
    }

    public IMqttDeliveryToken publish(byte[] payload, int qos) throws MqttException {
        return publish(publishTopic, payload, qos);
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos) throws MqttException {
        // Messages are published without the retained flag.
        return client.publish(topic, payload, qos, false);
    }

    public void disconnect() throws MqttException {
        client.disconnect().waitForCompletion(TIMEOUT_MILLIS);
    }
}
