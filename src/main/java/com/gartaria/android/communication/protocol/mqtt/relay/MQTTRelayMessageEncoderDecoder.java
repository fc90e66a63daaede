package com.gartaria.android.communication.protocol.mqtt.relay;

import com.gartaria.android.core.converter.EncoderDecoder;
import com.gartaria.android.core.util.Helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A relay message is the frame as Base64 text.
 */
public class MQTTRelayMessageEncoderDecoder implements EncoderDecoder<byte[], byte[]> {

    /**
     * SHA-256 of the serial number and net key, in hex, so that the key never shows in a topic.
     */
    public static String computeSubTopicKey(String serialNumber, String netKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Helper.ByteArrayToHexString(digest.digest((serialNumber + ":" + netKey).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public byte[] decode(byte[] message) {
        return Base64.getDecoder().decode(message);
    }

    @Override
    public byte[] encode(byte[] frame) {
        return Base64.getEncoder().encode(frame);
    }
}
