package com.gartaria.android.communication.client.api.converter.body;

/**
 * Turns a request or response body into bytes and back.
 */
public interface BodyConverter<T> {
    T decode(byte[] data);

    byte[] encode(T value) throws Exception;
}
