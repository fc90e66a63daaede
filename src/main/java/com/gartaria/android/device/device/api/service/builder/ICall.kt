/*
 * A device request run synchronously by execute() or get(), or asynchronously by enqueue();
 * clone() throws unless an implementation overrides it.
 */
package com.gartaria.android.device.device.api.service.builder

import com.gartaria.android.device.device.impl.response.TapResponse

interface ICall<T> {
    @Throws(Exception::class)
    fun execute(): TapResponse<T>

    @Throws(Exception::class)
    fun get(): T

    fun enqueue(callback: ICallback<T>)

    fun isExecuted(): Boolean

    fun cancel()

    fun isCanceled(): Boolean

    fun clone(): ICall<T> = throw UnsupportedOperationException("clone is not supported by " + javaClass.simpleName)
}
