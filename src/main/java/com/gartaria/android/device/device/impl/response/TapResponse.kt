package com.gartaria.android.device.device.impl.response

import com.gartaria.android.communication.client.api.converter.body.BodyConverter
import com.gartaria.android.core.getHexstr

/**
 * A device's answer: its status, the data as received, and the body once decoded (null until then).
 */
class TapResponse<T>(
    val status: Int,
    private val data: ByteArray,
    private var body: T?,
) {
    var decoder: BodyConverter<T>? = null

    /**
     * CoAP-style status: the class, in the top three bits, is 2 for a success.
     */
    fun isSuccessful(): Boolean = (status shr 5) == 2

    /**
     * The data through the decoder (as received without one).
     *
     * @throws ResponseError when the status is a failure
     */
    @Suppress("UNCHECKED_CAST")
    fun body(): T {
        if (!isSuccessful()) {
            throw ResponseError(this)
        }
        val decoder = decoder
        return body ?: if (decoder != null) decoder.decode(data) else data as T
    }

    fun rawBody(): ByteArray = data

    @Throws(UnexpectedCodeRetException::class)
    fun assertCodeRetEquals(expected: Int) {
        if (status != expected) {
            throw UnexpectedCodeRetException(status, expected)
        }
    }

    override fun toString(): String {
        return "TapResponse[ status: $status, data: ${getHexstr(data)},  ]"
    }
}
