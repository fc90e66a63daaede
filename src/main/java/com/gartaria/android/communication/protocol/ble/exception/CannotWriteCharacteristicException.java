/*
 * Checked exception naming the characteristic's UUID and the device address; gatt must be non-null
 * because the constructor reads its device.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CannotWriteCharacteristicException extends Exception {
    public CannotWriteCharacteristicException(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super("Cannot write characteristic " + characteristic.getUuid() + " of " + gatt.getDevice().getAddress());
    }
}
