package com.gartaria.android.device.device.impl

import com.gartaria.android.communication.client.impl.TapClient
import com.gartaria.android.communication.client.impl.protocol.ComProtocol
import com.gartaria.android.device.device.api.service.builder.ICall
import com.gartaria.android.device.device.impl.response.DeviceResponseError
import com.gartaria.android.device.device.impl.response.TapResponse

/**
 * A device reached over one protocol, with its services.
 */
class GartaRiaDevice(val protocol: ComProtocol) {
    private val runner = ServiceCallRunner(TapClient(protocol))

    @JvmField
    val service = GartaRiaServices(runner)

    var tag: String? = null

    @Throws(Exception::class)
    fun connect() = protocol.connect()

    @Throws(Exception::class)
    fun disconnect() = protocol.disconnect()

    fun isConnected(): Boolean = protocol.isConnected

    /**
     * Read once from the device, then from the runner's cache.
     */
    fun getSerialNumber(): String = service.device.getSerialNumber().get(true)

    /**
     * Executes the calls in order.
     *
     * @return one response a call
     * @throws DeviceResponseError at the first call that fails
     */
    @Throws(Exception::class)
    fun commands(vararg calls: ICall<*>): TapResponse<List<TapResponse<*>>> {
        val responses = calls.map { call ->
            call.execute().also { if (!it.isSuccessful()) throw DeviceResponseError.create(it) }
        }
        return TapResponse(69, ByteArray(0), responses)
    }

    override fun toString(): String {
        return "GartaRiaDevice[ tag: $tag, protocol: $protocol ]"
    }

    companion object {
        @JvmStatic
        fun fromProtocol(protocol: ComProtocol) = GartaRiaDevice(protocol)
    }
}
