/*
 * Adapts command completion to a plain GATT operation callback that carries only a status code or
 * an exception, with no characteristic or descriptor attached; results are dropped when the
 * callback is null.
 */
package com.gartaria.plugin.cordova.ble.commands;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.commands.CommandCompletedNotifier;

public class GattOperationCompletedNotifier implements CommandCompletedNotifier {

  public final BLEProtocol.OnGattOperationCallback callback;

  public GattOperationCompletedNotifier(BLEProtocol.OnGattOperationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void notifyResult(int result) {
    if(callback != null) {
      callback.onResult(result);
    }
  }

  @Override
  public void notifyError(Exception error) {
    if(callback != null) {
      callback.onError(error);
    }
  }
}
