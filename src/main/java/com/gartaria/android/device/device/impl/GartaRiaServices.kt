/*
 * Groups the device's calls by service, each call pairing a method and a fixed path with
 * converters for its bodies. Every service is built on the one ServiceCallRunner passed in, so all
 * of them share its answer cache. Each converter works in one direction: response converters
 * refuse to encode and request converters refuse to decode.
 */
package com.gartaria.android.device.device.impl

import com.gartaria.android.communication.client.api.converter.body.BodyConverter
import com.gartaria.android.communication.client.impl.model.TapRequestFrame
import com.gartaria.android.core.util.Helper
import com.gartaria.android.device.device.api.service.builder.TapCall
import com.gartaria.android.device.device.api.service.definition.MqttService
import com.gartaria.android.device.device.api.service.definition.TargetService
import com.gartaria.android.device.device.impl.model.MemoryInfo
import com.gartaria.android.device.device.impl.model.MemoryWriteInfo
import com.gartaria.android.device.device.impl.model.SinglePacket
import com.gartaria.android.device.device.impl.request.TapRequest

/**
 * The device's services; each call is a request on its own LwM2M path.
 */
class GartaRiaServices(runner: ServiceCallRunner) {
    @JvmField val device = DeviceService(runner)
    @JvmField val gartaria = GartaRiaService(runner)
    @JvmField val datalog = DataLogService(runner)
    @JvmField val mqtt: MqttService = MqttServiceImpl(runner)
    @JvmField val target: TargetService = TargetServiceImpl(runner)
}

private fun <T> decoder(decode: (ByteArray) -> T) = object : BodyConverter<T> {
    override fun decode(data: ByteArray): T = decode(data)
    override fun encode(value: T): ByteArray = throw UnsupportedOperationException("Response body only")
}

private fun <T> encoder(encode: (T) -> ByteArray) = object : BodyConverter<T> {
    override fun decode(data: ByteArray): T = throw UnsupportedOperationException("Request body only")
    override fun encode(value: T): ByteArray = encode(value)
}

private val STRING = decoder { String(it, Charsets.UTF_8) }
/**
 * Big-endian unsigned: bytes 01 02 give 258, an empty body gives 0, and beyond four bytes only the
 * last four count.
 */
private val UINT = decoder { Helper.OpaqueToInt(it).toUInt() }
private val BYTES = decoder { it }
/**
 * Answers with no useful body decode to Unit.
 */
private val NOTHING = decoder { }
private val PACKET = decoder { SinglePacket(it) }
/**
 * Six bytes, both fields big-endian and cut to size: address 0x20000100 with length 16 gives 20 00
 * 01 00 00 10, and a length of 70000 would be sent as 4464.
 */
private val MEMORY = encoder<MemoryInfo> { Helper.IntToOpaque(it.address, 4) + Helper.IntToOpaque(it.length, 2) }
/**
 * The info's length is not written; the address is followed directly by the data.
 */
private val MEMORY_WRITE = encoder<MemoryWriteInfo> { Helper.IntToOpaque(it.info.address, 4) + it.data }

/**
 * A GET with no request body, so its frame is identical on every call and the runner can cache it.
 */
private fun <T> get(runner: ServiceCallRunner, path: String, decoder: BodyConverter<T>) =
    TapCall(runner, TapRequest<T, Unit>(TapRequestFrame.GET, path, decoder))

class DeviceService(private val runner: ServiceCallRunner) {
    fun getSerialNumber() = get(runner, "/3//2", STRING)
    fun getFirmwareVersion() = get(runner, "/3//3", STRING)
}

class GartaRiaService(private val runner: ServiceCallRunner) {
    fun getAppName() = get(runner, "/33000//0", STRING)
    fun getAppPath() = get(runner, "/33000//1", STRING)
    fun getConfigVersion() = get(runner, "/33000//2", STRING)
}

/**
 * dequeueOnePacket must run uncached: its frame is the same on every dequeue, so a cached run
 * through ServiceCallRunner would hand back an earlier packet without asking the device.
 */
class DataLogService(private val runner: ServiceCallRunner) {
    fun getPacketCount() = get(runner, "/33001//0", UINT)

    /**
     * Takes the oldest packet out of the FIFO: 2.05 with the packet, 5.03 (163) when empty.
     */
    fun dequeueOnePacket() = TapCall(runner, TapRequest<SinglePacket, Unit>(TapRequestFrame.POST, "/33001//1", PACKET))
}

class MqttServiceImpl(private val runner: ServiceCallRunner) : MqttService {
    override fun getBrokerHostname() = get(runner, "/33002//0", STRING)
    override fun getBrokerPort() = get(runner, "/33002//1", STRING)
    override fun getClientId() = get(runner, "/33002//2", STRING)
    override fun getUsername() = get(runner, "/33002//3", STRING)
    override fun getPassword() = get(runner, "/33002//4", STRING)
    override fun getRelayNetKey() = get(runner, "/33002//5", STRING)
}

/**
 * A read sends the address (4 bytes) and the length (2 bytes); a write sends the address and the
 * data.
 */
class TargetServiceImpl(private val runner: ServiceCallRunner) : TargetService {
    /**
     * The read request carries a body, so its frame and cache key differ per address and length.
     */
    override fun readAddress(info: MemoryInfo) =
        TapCall(runner, TapRequest(TapRequestFrame.GET, "/33003//0", BYTES, info, MEMORY))

    override fun writeAddress(info: MemoryWriteInfo) =
        TapCall(runner, TapRequest(TapRequestFrame.PUT, "/33003//0", NOTHING, info, MEMORY_WRITE))
}
