/*
 * GATT events, named as BLEProtocol forwards them to its LwM2M adapter once the queued command has
 * ended; value changes arrive without any queued command.
 */
package com.gartaria.android.communication.protocol.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;

public interface CharacteristicAdapterCallbacks {
    void onCharacteristicValueChanged(BluetoothGatt gatt);

    /**
     * The only callback that may throw; BLEProtocol passes such an exception to notifyError.
     */
    void onCharacteristicWrite(BluetoothGatt gatt, int status) throws WritePacketIsTooBigException, CannotWriteCharacteristicException;

    void onCharacteristicRead(BluetoothGatt gatt, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
}
