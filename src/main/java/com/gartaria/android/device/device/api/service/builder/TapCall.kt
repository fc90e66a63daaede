/*
 * Runs a TapRequest through ServiceCallRunner, either synchronously through execute and get or on
 * an AsyncTask through enqueue. The optional cache flag is passed to the runner unchanged, and the
 * no-argument interface methods pass false. The async path mirrors Call: the background thread
 * returns the response or the caught error, and onPostExecute routes it to onResponse or onFailure
 * with this call.
 */
package com.gartaria.android.device.device.api.service.builder

import android.os.AsyncTask
import android.util.Log
import com.gartaria.android.device.device.impl.ServiceCallRunner
import com.gartaria.android.device.device.impl.request.TapRequest
import com.gartaria.android.device.device.impl.response.DeviceResponseError
import com.gartaria.android.device.device.impl.response.ResponseError
import com.gartaria.android.device.device.impl.response.TapResponse

class TapCall<ResponseBodyType, RequestBodyType> internal constructor(
  private val serviceCallRunner: ServiceCallRunner,
  private val request: TapRequest<ResponseBodyType, RequestBodyType>
) : ICall<ResponseBodyType> {

  private var isExecuted = false
  private var asyncTask: AsyncCallTask<ResponseBodyType>? = null

  fun execute(cache: Boolean = false): TapResponse<ResponseBodyType> {
    this.isExecuted = true
    // isExecuted is set before the runner is called, so it stays true even if execution throws.
    return serviceCallRunner.execute(this.request, cache)
  }

  class AsyncCallTask<T> internal constructor(private val callback: ICallback<T>)
    : AsyncTask<TapCall<T, *>, Void?, Any>() {
    private lateinit var mCall: TapCall<T, *>
    /**
     * ResponseError is converted with DeviceResponseError.create, and other exceptions are
     * returned rather than thrown, so only the result type tells onPostExecute which callback to
     * use.
     */
    override fun doInBackground(vararg calls: TapCall<T, *>): Any {
      if (calls.size == 0) {
        Log.wtf(TAG, "AsyncCallTask() called without any parameters")
        throw InternalError("Missing call parameter")
      }
      mCall = calls[0]
      return try {
        mCall.execute()
      } catch (e: ResponseError) {
        DeviceResponseError.create(e)
      } catch (e: Exception) {
        e
      }

    }

    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: Any) {
      if (result is Throwable) {
        callback.onFailure(mCall, result)
      } else {
        // Any result that is not a Throwable is treated as the response from execute.
        callback.onResponse(mCall, result as TapResponse<T>)
      }
    }

    companion object {
      private val TAG = "Call"
    }
  }

  override fun execute(): TapResponse<ResponseBodyType> {
    // The interface method never uses the cache.
    return execute(false)
  }

  override fun enqueue(callback: ICallback<ResponseBodyType>) {
    // A second enqueue is allowed only after the earlier task has reached FINISHED; otherwise
    // check throws IllegalStateException.
    check(!(this.asyncTask != null && this.asyncTask!!.status != AsyncTask.Status.FINISHED)) { "There is already a call being executed." }
    isExecuted = true
    this.asyncTask = AsyncCallTask(callback)
    this.asyncTask?.execute(this)
  }

  override fun isExecuted(): Boolean {
    return isExecuted
  }

  override fun cancel() {
    if (this.asyncTask != null) {
      // Calls cancel(true) on the task, which may interrupt the background thread; does nothing if
      // the call was never enqueued.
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

  val status: AsyncTask.Status
    get() {
      return if (this.asyncTask != null) {
        this.asyncTask!!.status
      } else {
        // PENDING also covers a call that was never enqueued.
        AsyncTask.Status.PENDING
      }
    }

  fun request(): TapRequest<ResponseBodyType, RequestBodyType> {
    return request
  }

  fun get(cache: Boolean = false): ResponseBodyType {
    // Executes the request and decodes the body in one blocking step.
    return execute(cache).body()
  }

  override fun get(): ResponseBodyType {
    return get(false)
  }
}
