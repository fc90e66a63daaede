/*
 * Adapts the generic command completion notifier to a characteristic operation callback, passing
 * the stored characteristic along with each status code or error. A null callback turns both
 * notifications into no-ops.
 */
package com.gartaria.plugin.cordova.ble.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.commands.CommandCompletedNotifier;

public class CharacteristicOperationCompletedNotifier implements CommandCompletedNotifier {

  public final BluetoothGattCharacteristic characteristic;
  public final CharacteristicAdapter.OnCharacteristicOperationResult callback;

  /**
   * The characteristic is only handed back to the callback and is not otherwise used.
   */
  public CharacteristicOperationCompletedNotifier(CharacteristicAdapter.OnCharacteristicOperationResult callback, BluetoothGattCharacteristic characteristic) {
    this.callback = callback;
    this.characteristic = characteristic;
  }
  @Override
  public void notifyResult(int result) {
    if(callback != null) {
      callback.onResult(characteristic, result);
    }
  }

  @Override
  public void notifyError(Exception error) {
    if(callback != null) {
      callback.onError(characteristic, error);
    }
  }
}
