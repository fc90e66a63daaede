/*
 * Adapts a GATT-level callback, which receives no characteristic or descriptor, to
 * CommandCompletedNotifier by passing the status or exception on unchanged.
 */
package com.gartaria.android.communication.protocol.ble.commands;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;

public class GattOperationCompletedNotifier implements CommandCompletedNotifier {
    public final BLEProtocol.OnGattOperationCallback callback;

    public GattOperationCompletedNotifier(BLEProtocol.OnGattOperationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void notifyResult(int status) {
        // With a null callback the outcome is dropped.
        if(callback != null) {
            callback.onResult(status);
        }
    }

    @Override
    public void notifyError(Exception err) {
        if(callback != null) {
            callback.onError(err);
        }
    }
}
