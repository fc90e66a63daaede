/*
 * Checked exception whose message names the UUID of the characteristic whose notification could
 * not be set.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGattCharacteristic;

public class CannotSetCharacteristicNotification extends Exception {
    public CannotSetCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        super("Cannot set notification on characteristic " + characteristic.getUuid());
    }
}
