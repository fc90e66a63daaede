/*
 * Turns each service request into a frame, answers it from a cache or through the TapClient, and
 * wraps the answer in a TapResponse that decodes later.
 */
package com.gartaria.android.device.device.impl

import com.gartaria.android.communication.client.impl.TapClient
import com.gartaria.android.communication.client.impl.model.TapResponseFrame
import com.gartaria.android.core.getHexstr
import com.gartaria.android.device.api.client.exceptions.DeviceClientException
import com.gartaria.android.device.device.impl.request.TapRequest
import com.gartaria.android.device.device.impl.response.TapResponse

/**
 * Runs service requests through a TapClient and keeps each successful answer, so that a cached
 * call for the same request does not ask the device again.
 */
class ServiceCallRunner(private val client: TapClient) {
    /**
     * Keyed by the hex of the encoded frame; entries are never removed, and each access holds the
     * map's lock.
     */
    private val answers = HashMap<String, TapResponseFrame>()

    @Throws(Exception::class)
    fun <ResponseBodyType, RequestBodyType> execute(request: TapRequest<ResponseBodyType, RequestBodyType>, cache: Boolean): TapResponse<ResponseBodyType> {
        val frame = request.toFrame()
        val key = getHexstr(frame.encode())
        // With cache false the device is always asked, but a success still refreshes the entry.
        val cached = if (cache) synchronized(answers) { answers[key] } else null
        val answer = cached ?: try {
            client.request(frame)
        } catch (e: Exception) {
            throw DeviceClientException("Request $request failed", e)
        }
        val response = TapResponse<ResponseBodyType>(answer.status, answer.data, null)
        response.decoder = request.responseConverter
        if (response.isSuccessful()) {
            synchronized(answers) { answers[key] = answer }
        }
        return response
    }
}
