/*
 * Carries request frames through an MQTT broker with GartaRiaMQTTClient. _connect installs the
 * callback, connects and subscribes, and each arriving message is decoded and queued in answers.
 * write empties answers and publishes the encoded message; read takes the next queued answer or
 * times out. The codec, the topic builder and the topics come from setters, so they must be set
 * before _connect and write use them.
 */
package com.gartaria.android.communication.protocol.mqtt;

import android.util.Log;

import com.gartaria.android.communication.client.impl.protocol.AbstractComProtocol;
import com.gartaria.android.communication.client.impl.protocol.ConnectionState;
import com.gartaria.android.communication.client.impl.protocol.HostProtocol;
import com.gartaria.android.communication.client.impl.protocol.exception.TimeOutException;
import com.gartaria.android.communication.protocol.mqtt.relay.AnswerTopicBuilder;
import com.gartaria.android.communication.protocol.mqtt.relay.MQTTRelayMessageEncoderDecoder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A link relayed by an MQTT broker: requests are published on the message topic, answers arrive
 * on the subscribed topics.
 */
public class MQTTProtocol extends AbstractComProtocol {

    private static final String TAG = "MQTTProtocol";
    /**
     * QoS 1 is MQTT's at-least-once delivery, used for both subscriptions and publishes.
     */
    private static final int QOS = 1;

    private final GartaRiaMQTTClient client;
    private MQTTRelayMessageEncoderDecoder encodingAlgo;
    private AnswerTopicBuilder topicResponseBuilder;
    /**
     * Read only in _connect, so topics set later apply from the next connect.
     */
    private String[] topics = new String[0];
    /**
     * Filled on the client's callback thread and drained by read.
     */
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    public MQTTProtocol(GartaRiaMQTTClient client) {
        this.client = client;
    }

    public void setEncodingAlgo(MQTTRelayMessageEncoderDecoder encodingAlgo) {
        this.encodingAlgo = encodingAlgo;
    }

    public void setTopicResponseBuilder(AnswerTopicBuilder topicResponseBuilder) {
        this.topicResponseBuilder = topicResponseBuilder;
    }

    public void subscribeToTopics(String[] topics) {
        this.topics = topics;
    }

    @Override
    protected void _connect() throws Exception {
        // The callback is in place before connect, so messages arriving right after subscribe have
        // a handler.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.w(TAG, "Connection to the broker lost: " + cause);
                if (isUnwantedDisconnection()) {
                    setConnectionStatus(ConnectionState.DISCONNECTED);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Every message on any subscribed topic is queued; nothing is filtered by topic.
                answers.offer(encodingAlgo.decode(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.connect();
        client.subscribe(topics, QOS);
    }

    @Override
    protected void _disconnect() throws Exception {
        client.disconnect();
    }

    @Override
    public void write(byte[] message) throws Exception {
        // Answers left from earlier exchanges are dropped, so read only sees messages that arrived
        // after this call.
        answers.clear();
        // Blocks until the publish completes or sendTimeoutMillis passes, in which case Paho
        // throws MqttException.
        client.publish(topicResponseBuilder.buildMessageTopic(), encodingAlgo.encode(message), QOS)
                .waitForCompletion(protocolConfiguration.sendTimeoutMillis);
    }

    @Override
    public byte[] read() throws Exception {
        // poll returns null after sendTimeoutMillis with nothing queued, which becomes a
        // TimeOutException.
        byte[] answer = answers.poll(protocolConfiguration.sendTimeoutMillis, TimeUnit.MILLISECONDS);
        if (answer == null) {
            throw new TimeOutException("No response over " + getType() + " within " + protocolConfiguration.sendTimeoutMillis + " ms");
        }
        return answer;
    }

    @Override
    public HostProtocol getType() {
        return HostProtocol.MQTT;
    }
}
