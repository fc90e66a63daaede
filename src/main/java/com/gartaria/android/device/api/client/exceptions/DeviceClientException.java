package com.gartaria.android.device.api.client.exceptions;

/**
 * The link to the device failed before it answered.
 */
public class DeviceClientException extends Exception {
    public DeviceClientException(String message, Throwable cause) {
        super(message + ": " + cause.getMessage(), cause);
    }
}
