/*
 * Keeps the raw status public; BLEProtocol passes GATT_FAILURE when a GATT call returns false.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGatt;

public class InvalidGattStatusException extends Exception {
    public final int status;

    public InvalidGattStatusException(BluetoothGatt gatt, int status) {
        super("Invalid GATT status " + status + " from " + gatt.getDevice().getAddress());
        this.status = status;
    }
}
