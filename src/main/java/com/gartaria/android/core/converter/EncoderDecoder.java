/*
 * Converts values of type T to an encoded form E and back.
 */
package com.gartaria.android.core.converter;

public interface EncoderDecoder<T, E> {
    T decode(E encoded);

    E encode(T value);
}
