package com.gartaria.android.device.device.impl.request

import com.gartaria.android.communication.client.api.converter.body.BodyConverter
import com.gartaria.android.communication.client.impl.model.TapRequestFrame

/**
 * A service request: method and path, the body with the converter that encodes it, and the
 * converter that decodes the answer.
 */
class TapRequest<ResponseBodyType, RequestBodyType>(
    val method: Int,
    val path: String,
    val responseConverter: BodyConverter<ResponseBodyType>?,
    val body: RequestBodyType? = null,
    val requestConverter: BodyConverter<RequestBodyType>? = null,
) {
    @Throws(Exception::class)
    fun toFrame(): TapRequestFrame {
        return TapRequestFrame(method, path, if (body != null) requestConverter!!.encode(body) else ByteArray(0))
    }

    override fun toString(): String {
        return "TapRequest[ method: $method, path: $path, body: $body,  ]"
    }
}
