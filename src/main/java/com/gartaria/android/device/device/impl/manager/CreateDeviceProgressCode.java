package com.gartaria.android.device.device.impl.manager;

/**
 * The steps of DeviceManager.create, in the order they are sent.
 */
public enum CreateDeviceProgressCode {
    CONNECTING_TO_DEVICE,
    CONNECTED_TO_DEVICE,
    READ_BASIC_DEVICE_INFO_START,
    READ_BASIC_DEVICE_INFO_END,
    DEVICE_REGISTERED
}
