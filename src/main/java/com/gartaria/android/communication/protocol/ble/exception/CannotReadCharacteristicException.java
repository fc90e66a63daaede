/*
 * Checked exception naming the characteristic's UUID; one message covers a failed read of the
 * characteristic or of its descriptor.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGattCharacteristic;

public class CannotReadCharacteristicException extends Exception {
    public CannotReadCharacteristicException(BluetoothGattCharacteristic characteristic) {
        super("Cannot start a read on characteristic " + characteristic.getUuid() + " or its descriptor");
    }
}
