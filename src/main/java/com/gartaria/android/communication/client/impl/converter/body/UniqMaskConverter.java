/*
 * Converts between result values and integer codes in both directions, holding a decode map from
 * code to result and an encode map from result to code. The factory method builds the encode map
 * by inverting the decode map, and map adds each new pair to both maps so they stay paired.
 * Decoding turns the bytes into an int with Helper and looks it up; encoding looks up the code and
 * emits it as a single byte.
 */
package com.gartaria.android.communication.client.impl.converter.body;

import android.util.Log;

import com.gartaria.android.communication.client.api.converter.body.BodyConverter;
import com.gartaria.android.core.util.Helper;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * UniqMaskConverter
 */
public class UniqMaskConverter<ResultType> implements BodyConverter<ResultType> {

    private static final String TAG = "UniqMaskConverter";

    public static <ResultType> UniqMaskConverter create(Map<Integer, ResultType> decodeMapping) {
        // Collectors.toMap throws IllegalStateException if two codes map to the same result, so
        // every result in the decode map must be distinct.
        Map<ResultType, Integer> encodeMapping = decodeMapping.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        return new UniqMaskConverter(decodeMapping, encodeMapping);
    }

    public UniqMaskConverter(Map<Integer, ResultType> decodeMapping, Map<ResultType, Integer> encodeMapping) {
        this.decodeMapping = decodeMapping;
        this.encodeMapping = encodeMapping;
    }

    /**
     * Writes to both maps, so both must be mutable, and it returns this so calls can be chained.
     */
    public UniqMaskConverter<ResultType> map(Integer value, ResultType result) {
        this.decodeMapping.put(value, result);
        this.encodeMapping.put(result, value);
        return this;
    }

    /**
     * Linear scan comparing each key by value, because the keys are boxed Integers; an unknown
     * code is logged and yields null rather than an exception.
     */
    public static <ResultType> ResultType decodeFromMap(int value, Map<Integer, ResultType> mapping) {
        for (Map.Entry<Integer, ResultType> entry : mapping.entrySet()) {
            Integer mask = entry.getKey();
            if (value == mask) {
                Log.v(TAG, "Found corresponding code: " + entry.getValue());
                return entry.getValue();
            }
        }
        Log.e(TAG, "No matching code for message: " + value);
        return null;
    }

    public static <T> T decodeFromMap(byte[] data, Map<Integer, T> mapping) {
        if (data == null) {
            return null;
        }
        // A null array yields null above; any other array is reduced to one int before the lookup.
        int value = Helper.OpaqueToInt(data);
        return decodeFromMap(value, mapping);
    }

    @Override
    public ResultType decode(byte[] data) {
        return decodeFromMap(data, decodeMapping);
    }

    private final Map<Integer, ResultType> decodeMapping;

    public Map<Integer, ResultType> getDecodeMapping() {
        return decodeMapping;
    }

    @Override
    public byte[] encode(ResultType resultType) throws Exception {
        return encodeFromMap(resultType, encodeMapping);
    }

    /**
     * An unmapped value throws InternalError listing the known results, and a mapped one always
     * produces an array of length one holding element 3 of the four-byte form from
     * Helper.IntToOpaque.
     */
    public static <ResultType> byte[] encodeFromMap(ResultType resultType, Map<ResultType, Integer> encodeMapping) {
        Integer value = encodeMapping.get(resultType);
        if (value == null) {
            throw new InternalError("No mapping for type: " + resultType + " (Available: " + encodeMapping.keySet().toString() + ")");
        }
        return new byte[]{
                Helper.IntToOpaque(value, 4)[3]
        };
    }

    private final Map<ResultType, Integer> encodeMapping;
}
