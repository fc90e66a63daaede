/*
 * Maps request options, read from JSON by Gson through the serialized names, into Android scan
 * filters with one ScanFilter per listed service UUID.
 */
package com.gartaria.plugin.cordova.ble.models;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.google.gson.annotations.SerializedName;
import com.gartaria.plugin.cordova.ble.UUIDHelper;

import java.util.ArrayList;
import java.util.List;

public class RequestDeviceOptions {
    public static class BluetoothLEScanFilter{
        @SerializedName("services")
        public List<String> services;
    }
    @SerializedName("filters")
    public List<BluetoothLEScanFilter> filters;

    public List<ScanFilter> getScanFilters() {
        ArrayList<ScanFilter> results = new ArrayList<ScanFilter>();
        // Missing filters yield an empty list rather than null.
        if (filters == null) return results;
        for (BluetoothLEScanFilter filter : filters) {
            // An entry without services adds no filter at all.
            if (filter.services == null) continue;
            for (String serviceUUID : filter.services) {
                // Each UUID gets its own filter, so two entries listing two services each give
                // four ScanFilters.
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setServiceUuid(new ParcelUuid(UUIDHelper.uuidFromString(serviceUUID)));
                results.add(builder.build());
            }
        }
        return results;
    }
}
