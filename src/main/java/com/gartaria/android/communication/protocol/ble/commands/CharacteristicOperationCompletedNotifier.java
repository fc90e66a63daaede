/*
 * Adapts a characteristic callback to the CommandCompletedNotifier interface: it holds the
 * callback together with the characteristic the command acted on, and forwards each status or
 * exception along with that characteristic.
 */
package com.gartaria.android.communication.protocol.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;

public class CharacteristicOperationCompletedNotifier implements CommandCompletedNotifier {
    public final CharacteristicAdapter.OnCharacteristicOperationResult callback;
    public final BluetoothGattCharacteristic characteristic;
    public CharacteristicOperationCompletedNotifier(CharacteristicAdapter.OnCharacteristicOperationResult callback, BluetoothGattCharacteristic characteristic) {
        this.callback = callback;
        this.characteristic = characteristic;
    }

    @Override
    public void notifyResult(int status) {
        // A null callback is accepted; the outcome is then discarded, so a command built without a
        // listener still completes quietly.
        if(callback != null) {
            callback.onResult(this.characteristic, status);
        }
    }

    @Override
    public void notifyError(Exception err) {
        if(callback != null) {
            callback.onError(this.characteristic ,err);
        }
    }
}
