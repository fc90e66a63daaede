/*
 * Adapts a descriptor callback to the CommandCompletedNotifier interface by pairing it with the
 * descriptor the command acted on, so each status or exception is reported together with that
 * descriptor.
 */
package com.gartaria.android.communication.protocol.ble.commands;

import android.bluetooth.BluetoothGattDescriptor;

import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;

public class DescriptorOperationCompletedNotifier implements CommandCompletedNotifier {
    public final CharacteristicAdapter.OnDescriptorOperationResult callback;
    public final BluetoothGattDescriptor descriptor;

    public DescriptorOperationCompletedNotifier(CharacteristicAdapter.OnDescriptorOperationResult callback, BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.descriptor = descriptor;
    }

    @Override
    public void notifyResult(int status) {
        // With a null callback there is no listener, and the outcome is discarded instead of
        // raising an exception.
        if(callback != null) {
            callback.onResult(descriptor, status);
        }
    }

    @Override
    public void notifyError(Exception err) {
        if(callback != null) {
            callback.onError(descriptor, err);
        }
    }
}
