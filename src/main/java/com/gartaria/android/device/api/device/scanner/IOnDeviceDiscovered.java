/*
 * Receives the devices a scanner reports, or an exception when scanning fails.
 */
package com.gartaria.android.device.api.device.scanner;

public interface IOnDeviceDiscovered<T> {
    void onDeviceDiscovered(T device);

    void onScanFailed(Exception error);
}
