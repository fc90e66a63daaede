/*
 * Checked exception for a device that is not known, with a fixed message.
 */
package com.gartaria.android.device.device.api.exception;

public class UnknownDeviceException extends Exception {
    public UnknownDeviceException() {
        super("Unknown device");
    }
}
