/*
 * Scanner of devices of type T that reports through an IOnDeviceDiscovered callback.
 */
package com.gartaria.android.device.api.device.scanner;

public interface IDeviceScanner<T> {
    void setOnDeviceDiscoveredCallback(IOnDeviceDiscovered<T> onDeviceDiscovered);

    void start();

    void stop();
}
