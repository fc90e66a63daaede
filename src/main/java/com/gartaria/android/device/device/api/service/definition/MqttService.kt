/*
 * Each setting comes back as a TapCall yielding a String and sending no request body, the broker
 * port included.
 */
package com.gartaria.android.device.device.api.service.definition

import com.gartaria.android.device.device.api.service.builder.TapCall

/**
 * The device's MQTT relay settings.
 */
interface MqttService {
    fun getBrokerHostname(): TapCall<String, Unit>

    fun getBrokerPort(): TapCall<String, Unit>

    fun getClientId(): TapCall<String, Unit>

    fun getUsername(): TapCall<String, Unit>

    fun getPassword(): TapCall<String, Unit>

    fun getRelayNetKey(): TapCall<String, Unit>
}
