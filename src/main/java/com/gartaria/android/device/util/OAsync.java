package com.gartaria.android.device.util;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class OAsync {
    private static final String TAG = "OAsync";

    /**
     * Runs the call on RxJava's io scheduler; its result, if not null, is emitted before completion
     * and a failure is logged.
     */
    public static <T> Disposable runAsyncCall(CallableWithEmitter<T> callable) {
        return Observable.<T>create(emitter -> {
            try {
                T result = callable.call(emitter);
                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            } catch (Throwable error) {
                emitter.tryOnError(error);
            }
        }).subscribeOn(Schedulers.io()).subscribe(
                result -> Log.v(TAG, "Async call result: " + result),
                error -> Log.e(TAG, "Async call failed: " + error.getMessage(), error));
    }
}
