/*
 * Millisecond timeouts; BLEProtocol reads both, MQTTProtocol only sendTimeoutMillis.
 */
package com.gartaria.android.communication.client.impl.protocol;

public class Configuration {
    public long connectionTimeoutMillis;
    public long sendTimeoutMillis;
}
