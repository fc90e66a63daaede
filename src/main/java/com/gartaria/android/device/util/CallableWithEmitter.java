/*
 * Work that can push values through the emitter and also return one.
 */
package com.gartaria.android.device.util;

import io.reactivex.Emitter;

public interface CallableWithEmitter<T> {
    T call(Emitter<T> emitter) throws Throwable;
}
