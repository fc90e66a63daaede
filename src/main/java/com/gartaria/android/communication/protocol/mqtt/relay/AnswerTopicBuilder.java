package com.gartaria.android.communication.protocol.mqtt.relay;

/**
 * Topics of one relayed device, keyed by its serial number and relay net key.
 */
public class AnswerTopicBuilder {
    private final String serialNumber;
    private final String netKey;

    public AnswerTopicBuilder(String serialNumber, String netKey) {
        this.serialNumber = serialNumber;
        this.netKey = netKey;
    }

    /**
     * The topic that the device's relay reads requests from.
     */
    public String buildMessageTopic() {
        return "GARTARIA_DEV/" + serialNumber + "_DEV/" + MQTTRelayMessageEncoderDecoder.computeSubTopicKey(serialNumber, netKey) + "/MESSAGE";
    }
}
