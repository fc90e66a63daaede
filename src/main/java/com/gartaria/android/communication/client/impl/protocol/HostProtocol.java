/*
 * Transport kinds; BLEProtocol and MQTTProtocol each return one from getType.
 */
package com.gartaria.android.communication.client.impl.protocol;

public enum HostProtocol {
    BLE,
    MQTT
}
