/*
 * Keeps the scan failure's numeric code in a public field and in the message.
 */
package com.gartaria.android.communication.protocol.ble.scanner;

public class BleScanError extends Exception {
    public final int errorCode;

    public BleScanError(int errorCode) {
        super("BLE scan failed with error code " + errorCode);
        this.errorCode = errorCode;
    }
}
