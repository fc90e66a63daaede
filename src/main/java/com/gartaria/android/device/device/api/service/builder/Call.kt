/*
 * Wraps a device Command in a call that can run synchronously or on an AsyncTask. execute converts
 * the command to a TapRequestFrame and sends it through TapClient. It then builds a TapResponse
 * from the frame's status and data, with the decoder attached so body() can decode it. enqueue
 * runs execute in the background and passes either the response or a failure to the callback in
 * onPostExecute. Only one task may be pending or running per Call at a time.
 */
package com.gartaria.android.device.device.api.service.builder

import android.os.AsyncTask
import android.util.Log
import com.gartaria.android.communication.client.api.converter.body.BodyConverter
import com.gartaria.android.communication.client.impl.TapClient
import com.gartaria.android.communication.client.impl.model.TapRequestFrame
import com.gartaria.android.device.device.impl.model.fromCommand
import com.gartaria.android.device.device.impl.request.Command
import com.gartaria.android.device.device.impl.response.DeviceResponseError
import com.gartaria.android.device.device.impl.response.ResponseError
import com.gartaria.android.device.device.impl.response.TapResponse

@Deprecated("Call and Command are deprecated", ReplaceWith("TapCall", "com.gartaria.android.device.device.api.service.builder.TapCall"))
class Call<T>(
        private val client: TapClient,
        private val request: Command,
        private val decoder: BodyConverter<T>?,
        private val methodName: String
) : ICall<T> {

    /**
     * Set by both execute and enqueue and never cleared, so it stays true even when the request
     * failed.
     */
    private var isExecuted = false
    private var asyncTask: AsyncCallTask<T>? = null

    fun getMethodName(): String = methodName

    override fun execute(): TapResponse<T> {
        isExecuted = true
        val tapRequestFrame = TapRequestFrame.fromCommand(request)
        val tapResponseFrame = client.request(tapRequestFrame)
        val response = TapResponse<T>(
            tapResponseFrame.status,
            tapResponseFrame.data,
            null)
        // The decoder is set after construction so that body() on the returned response can
        // convert the raw data into T.
        response.decoder = decoder

        return response
    }

    /**
     * Blocks on the request, then decodes the body.
     */
    override fun get(): T = execute().body()

    class AsyncCallTask<T> internal constructor(private val callback: ICallback<T>) : AsyncTask<Call<T>, Void?, Any>() {
        private lateinit var mCall: Call<T>
        // Returns Any so the background thread can hand back either a response or an error object,
        // and onPostExecute branches on the type. ResponseError goes through
        // DeviceResponseError.create, and other exceptions are returned instead of thrown.
        override fun doInBackground(vararg calls: Call<T>): Any {
            if (calls.size == 0) {
                Log.wtf(TAG, "AsyncCallTask() called without any parameters")
                throw InternalError("Missing call parameter")
            }
            // Kept so that onPostExecute can pass the originating call to the callback.
            mCall = calls[0]
            try {
                return mCall.execute()
            } catch (e: ResponseError) {
                return DeviceResponseError.create(e)
            } catch (e: Exception) {
                return e
            }
        }

        override fun onPostExecute(result: Any) {
            if (result is Throwable) {
                callback.onFailure(mCall, result)
            } else {
                @Suppress("UNCHECKED_CAST")
                callback.onResponse(mCall, result as TapResponse<T>)
            }
        }

        companion object {
            private val TAG = "Call"
        }
    }

    override fun enqueue(callback: ICallback<T>) {
        // Rejects a new enqueue while the previous task is still pending or running; once it has
        // finished, the same Call can be enqueued again with a new task.
        check(!(this.asyncTask != null && this.asyncTask!!.status != AsyncTask.Status.FINISHED)) { "There is already a call being executed." }
        isExecuted = true
        this.asyncTask = AsyncCallTask(callback)
        this.asyncTask?.execute(this)
    }

    override fun isExecuted(): Boolean {
        return isExecuted
    }

    /**
     * Does nothing if the call was never enqueued; a cancelled AsyncTask skips onPostExecute, so
     * the callback is not invoked.
     */
    override fun cancel() {
        if (this.asyncTask != null) {
            this.asyncTask!!.cancel(true)
        }
    }

    override fun isCanceled(): Boolean {
        return if (this.asyncTask != null) {
            this.asyncTask!!.isCancelled
        } else {
            false
        }
    }

    fun getStatus(): AsyncTask.Status {
        return if (this.asyncTask != null) {
            this.asyncTask!!.status
        } else {
            // Reported as PENDING when no task has ever been created.
            AsyncTask.Status.PENDING
        }
    }

    override fun clone(): ICall<T> {
        // The copy shares the client, command and decoder but starts with no task and isExecuted
        // false.
        return Call(client, request, decoder, methodName)
    }

    fun request(): Command {
        return request
    }

    fun decoder(): BodyConverter<T>? {
        return decoder
    }

}
