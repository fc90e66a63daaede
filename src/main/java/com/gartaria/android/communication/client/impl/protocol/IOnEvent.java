/*
 * Single-method callback carrying one value, used here for byte-array messages.
 */
package com.gartaria.android.communication.client.impl.protocol;

public interface IOnEvent<T> {
    void onEvent(T event);
}
