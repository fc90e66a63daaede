/*
 * Adapts the generic command completion notifier to a descriptor operation callback, handing the
 * stored descriptor back with each status code or error. When the callback is null, both result
 * and error are silently dropped.
 */
package com.gartaria.plugin.cordova.ble.commands;

import android.bluetooth.BluetoothGattDescriptor;

import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.commands.CommandCompletedNotifier;

public class DescriptorOperationCompletedNotifier implements CommandCompletedNotifier {

  public final BluetoothGattDescriptor descriptor;
  public final CharacteristicAdapter.OnDescriptorOperationResult callback;

  /**
   * The descriptor is kept only so the callback can tell which descriptor the result belongs to.
   */
  public DescriptorOperationCompletedNotifier(CharacteristicAdapter.OnDescriptorOperationResult callback, BluetoothGattDescriptor descriptor) {
    this.callback = callback;
    this.descriptor = descriptor;
  }

  @Override
  public void notifyResult(int result) {
    if(callback != null) {
      callback.onResult(descriptor, result);
    }
  }

  @Override
  public void notifyError(Exception error) {
    if(callback != null) {
      callback.onError(descriptor, error);
    }
  }
}
