/*
 * Receives the outcome of an enqueued ICall: either its response or the failure.
 */
package com.gartaria.android.device.device.api.service.builder

import com.gartaria.android.device.device.impl.response.TapResponse

interface ICallback<T> {
    fun onResponse(call: ICall<T>?, response: TapResponse<T>)

    fun onFailure(call: ICall<T>?, t: Throwable?)
}
