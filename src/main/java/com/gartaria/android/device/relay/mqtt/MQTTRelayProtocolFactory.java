/*
 * Builds an MQTTProtocol that relays messages through an MQTT broker, using connection data held
 * in MqttRelayInfo. That data is either given directly or read from a GartaRiaDevice's MQTT
 * service. create() fills in what is missing: it exports the info from the device if none was set
 * and derives subscribe topics if they are absent. It then wires a GartaRiaMQTTClient with the
 * publish topic from AnswerTopicBuilder, optional credentials, the relay encoder/decoder and the
 * subscriptions. When parcelled, the factory keeps only the relay info and the device tag, and the
 * device is looked up again in the default DeviceManager on unparcelling.
 */
package com.gartaria.android.device.relay.mqtt;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.gartaria.android.communication.client.impl.protocol.HostProtocol;
import com.gartaria.android.communication.client.impl.protocol.ProtocolFactory;
import com.gartaria.android.communication.protocol.mqtt.GartaRiaMQTTClient;
import com.gartaria.android.communication.protocol.mqtt.MQTTProtocol;
import com.gartaria.android.communication.protocol.mqtt.relay.AnswerTopicBuilder;
import com.gartaria.android.communication.protocol.mqtt.relay.MQTTRelayMessageEncoderDecoder;
import com.gartaria.android.device.device.api.exception.UnknownDeviceException;
import com.gartaria.android.device.device.api.service.definition.MqttService;
import com.gartaria.android.device.device.impl.GartaRiaDevice;
import com.gartaria.android.device.device.impl.manager.DeviceManager;

import java.util.Arrays;

public class MQTTRelayProtocolFactory implements ProtocolFactory<MQTTProtocol> {

    private static final String TAG = "MQTTRelayProtocolFact";
    /**
     * Null until set by a constructor, by setMqttInfo or by the first create call; once filled,
     * create reuses it and does not read the device again.
     */
    private MqttRelayInfo mqttInfo;
    private GartaRiaDevice gartaRiaDevice;

    public MQTTRelayProtocolFactory(GartaRiaDevice gartaRiaDevice) {
        this.gartaRiaDevice = gartaRiaDevice;
    }

    /**
     * Reads in the same order writeToParcel writes: relay info first, then the device tag. A null
     * tag leaves gartaRiaDevice null, while an unknown tag is logged and turned into an
     * InternalError, so unparcelling fails instead of yielding a factory without its device.
     */
    protected MQTTRelayProtocolFactory(Parcel parcel) {
        mqttInfo = parcel.readParcelable(MqttRelayInfo.class.getClassLoader());
        String deviceTag = parcel.readString();
        if (deviceTag != null) {
            try {
                gartaRiaDevice = DeviceManager.getDefaultInstance().get(deviceTag);
            } catch (UnknownDeviceException e) {
                Log.e(TAG, "Cannot create parcel: " + e.getMessage(), e);
                throw new InternalError(e.getMessage());
            }
        }
    }

    public MQTTRelayProtocolFactory(MqttRelayInfo mqttRelayInfo) {
        this.mqttInfo = mqttRelayInfo;
    }

    public void setMqttInfo(MqttRelayInfo mqttInfo) {
        this.mqttInfo = mqttInfo;
    }

    /**
     * Each value is read from the device's MQTT service at call time, and any exception from those
     * getters or from getRelayEndpoint propagates to the caller. Topics are derived last because
     * they depend on serialNumber and netKey set just above.
     */
    public static MqttRelayInfo exportRelayInfos(GartaRiaDevice gartariaDevice) throws Exception {
        final MqttRelayInfo mqttInfo = new MqttRelayInfo();
        mqttInfo.endpoint = MqttRelayInfo.getRelayEndpoint(gartariaDevice.service.mqtt);
        mqttInfo.serialNumber = gartariaDevice.getSerialNumber();
        mqttInfo.clientId = gartariaDevice.service.mqtt.getClientId().get();
        mqttInfo.login = gartariaDevice.service.mqtt.getUsername().get();
        mqttInfo.password = gartariaDevice.service.mqtt.getPassword().get();
        mqttInfo.netKey = gartariaDevice.service.mqtt.getRelayNetKey().get();
        fillSubscribeTopics(mqttInfo);
        return mqttInfo;
    }

    @Override
    public MQTTProtocol create(Context context) throws Exception {
        // The device is consulted only when no info has been set; the exported info is cached in
        // the field, so later calls and parcels carry it.
        if (mqttInfo == null && gartaRiaDevice != null) {
            mqttInfo = exportRelayInfos(gartaRiaDevice);
        }
        if (mqttInfo == null) {
            throw new IllegalArgumentException("Missing mqtt infos");
        }
        // Info that was given directly or read from a parcel may have no topics; they are then
        // derived from serialNumber and netKey.
        if (mqttInfo.topics == null) {
            fillSubscribeTopics(mqttInfo);
        }
        // The same builder yields the publish topic and is handed to the protocol to build
        // response topics.
        AnswerTopicBuilder topicBuilder = new AnswerTopicBuilder(mqttInfo.serialNumber, mqttInfo.netKey);
        String publishTopic = topicBuilder.buildMessageTopic();
        GartaRiaMQTTClient mqttClient = new GartaRiaMQTTClient(mqttInfo.endpoint, mqttInfo.clientId, publishTopic);
        // Credentials are set only when both login and password are non-null; if either is null
        // the client gets no credentials.
        if (mqttInfo.login != null && mqttInfo.password != null) {
            mqttClient.setCredentials(mqttInfo.login, mqttInfo.password);
        }
        MQTTProtocol protocol = new MQTTProtocol(mqttClient);
        protocol.setEncodingAlgo(new MQTTRelayMessageEncoderDecoder());
        protocol.setTopicResponseBuilder(topicBuilder);
        protocol.subscribeToTopics(mqttInfo.topics);
        return protocol;
    }

    /**
     * Replaces any existing topics with a one-element array; e.g. serial "ABC" with a computed key
     * "K1" gives "GARTARIA_DEV/ABC_DEV/K1/COMMAND".
     */
    private static void fillSubscribeTopics(MqttRelayInfo mqttInfo) {
        final String subTopicNetKey = MQTTRelayMessageEncoderDecoder.computeSubTopicKey(mqttInfo.serialNumber, mqttInfo.netKey);
        mqttInfo.topics = new String[]{
                "GARTARIA_DEV/" + mqttInfo.serialNumber + "_DEV/" + subTopicNetKey + "/COMMAND"
        };
    }

    @Override
    public HostProtocol getType() {
        return HostProtocol.MQTT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mqttInfo, i);
        // Only the tag is written, not the device; the parcel constructor resolves it back through
        // DeviceManager.
        parcel.writeString(this.gartaRiaDevice != null ? this.gartaRiaDevice.getTag() : null);
    }

    public static final Parcelable.Creator<MQTTRelayProtocolFactory> CREATOR = new Parcelable.Creator<MQTTRelayProtocolFactory>() {
        public MQTTRelayProtocolFactory createFromParcel(Parcel in) {
            return new MQTTRelayProtocolFactory(in);
        }

        public MQTTRelayProtocolFactory[] newArray(int size) {
            return new MQTTRelayProtocolFactory[size];
        }
    };

    public MqttRelayInfo getRelayInfo() {
        return this.mqttInfo;
    }


    /**
     * Holds broker connection data in public, nullable fields. The parcel constructor and
     * writeToParcel must keep the same field order.
     */
    public static class MqttRelayInfo implements Parcelable {
        public String endpoint;
        public String clientId;
        public String serialNumber;
        public String login;
        public String password;
        public String[] topics;
        public String netKey;

        public MqttRelayInfo() {
        }

        protected MqttRelayInfo(Parcel parcel) {
            this.endpoint = parcel.readString();
            this.clientId = parcel.readString();
            this.serialNumber = parcel.readString();
            this.login = parcel.readString();
            this.password = parcel.readString();
            // createStringArray gives null when a null array was written, in which case create
            // derives the topics again.
            this.topics = parcel.createStringArray();
            this.netKey = parcel.readString();
        }

        public static String getRelayEndpoint(MqttService service) throws Exception {
            String endpoint = service.getBrokerHostname().get();
            final String port = service.getBrokerPort().get();
            if (port != null && !port.isEmpty() && !port.equals("0")) {
                endpoint = "tcp://" + endpoint + ":" + port;
            }
            return endpoint;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.endpoint);
            parcel.writeString(this.clientId);
            parcel.writeString(this.serialNumber);
            parcel.writeString(this.login);
            parcel.writeString(this.password);
            parcel.writeStringArray(this.topics);
            parcel.writeString(this.netKey);
        }

        public static final Parcelable.Creator<MqttRelayInfo> CREATOR = new Parcelable.Creator<MqttRelayInfo>() {
            public MqttRelayInfo createFromParcel(Parcel in) {
                return new MqttRelayInfo(in);
            }

            public MqttRelayInfo[] newArray(int size) {
                return new MqttRelayInfo[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            // Compares all seven fields with null-safe equality and topics element by element
            // through Arrays.equals, matching the fields used by hashCode.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MqttRelayInfo that = (MqttRelayInfo) o;

            if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null)
                return false;
            if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null)
                return false;
            if (clientId != null ? !clientId.equals(that.clientId) : that.clientId != null)
                return false;
            if (login != null ? !login.equals(that.login) : that.login != null) return false;
            if (password != null ? !password.equals(that.password) : that.password != null)
                return false;
            if (!Arrays.equals(topics, that.topics)) return false;
            return netKey != null ? netKey.equals(that.netKey) : that.netKey == null;

        }

        @Override
        public int hashCode() {
            // Folds the same fields as equals with the usual multiplier 31, each null field
            // contributing 0.
            int result = endpoint != null ? endpoint.hashCode() : 0;
            result = 31 * result + (clientId != null ? clientId.hashCode() : 0);
            result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
            result = 31 * result + (login != null ? login.hashCode() : 0);
            result = 31 * result + (password != null ? password.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(topics);
            result = 31 * result + (netKey != null ? netKey.hashCode() : 0);
            return result;
        }
    }
}
