/*
 * Checked exception naming both the missing descriptor's UUID and the UUID of the characteristic
 * it was sought on.
 */
package com.gartaria.android.communication.protocol.ble.exception;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class DescriptorNotAvailableException extends Exception {
    public DescriptorNotAvailableException(BluetoothGattCharacteristic characteristic, UUID descriptorUUID) {
        super("Descriptor " + descriptorUUID + " not available on characteristic " + characteristic.getUuid());
    }
}
