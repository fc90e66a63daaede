/*
 * Checked exception naming a characteristic that supports neither notification nor indication,
 * identified by its UUID.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicNotificationNotSupported extends Exception {
    public CharacteristicNotificationNotSupported(BluetoothGattCharacteristic characteristic) {
        super("Characteristic " + characteristic.getUuid() + " supports neither notification nor indication");
    }
}
