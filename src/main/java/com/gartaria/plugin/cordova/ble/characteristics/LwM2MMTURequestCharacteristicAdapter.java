/*
 * Sends a request over one BLE characteristic as a single write and keeps the latest notification
 * as the reply. initialize first asks the protocol for a larger MTU and enables notifications only
 * once that request succeeds, so a failure at either step reports through the callback and leaves
 * isInitialized false. There is no chunking or checksum handling: sendLwM2MTapRequest writes the
 * whole payload at once, and each notification replaces the stored reply, which getTapResponse
 * returns until reset clears it.
 */
package com.gartaria.plugin.cordova.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.characteristics.AbstractLwM2MRequestCharacteristic;
import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.InvalidGattStatusException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;
import com.gartaria.android.core.util.Helper;

public class LwM2MMTURequestCharacteristicAdapter extends AbstractLwM2MRequestCharacteristic {
  private static final String TAG = "TapSplittedRequestChara";
  /**
   * MTU requested before notifications are enabled, since requests here are written in one piece
   * instead of being split.
   */
  private static final int MAX_MTU_SIZE = 255;

  private byte[] mReceivedData;

  public LwM2MMTURequestCharacteristicAdapter(
      BLEProtocol protocol,
      BluetoothGattCharacteristic characteristic) {
    super(protocol, characteristic);
  }

  @Override
  public void onCharacteristicValueChanged(BluetoothGatt gatt) {
    byte data[] = characteristic.getValue();
    Log.d(TAG, "onCharacteristicChanged characteristic: " + characteristic.getUuid() + ". Gatt: " + gatt + ", data: " + ((data != null) ? Helper.ByteArrayToHexString(data) : "NULL"));

    // A null or empty notification is ignored, so the previously stored reply stays available.
    if (data == null || data.length == 0) {
      Log.e(TAG, "Received null data on characteristic " + characteristic.getUuid());
      return;
    }
    Log.d(TAG, characteristic.getUuid() + " received data: " + Helper.ByteArrayToHexString(data));
    // No reassembly happens: if a reply spans several notifications, only the last one remains
    // stored.
    onTapResponse(data);
  }

  /**
   * Left empty because nothing waits on write completion; the request goes out as a single write.
   */
  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, int status) {

  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, int status) {

  }


  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

  }

  private void onTapResponse(byte[] data) {
    mReceivedData = data;
  }

  @Override
  public void sendLwM2MTapRequest(BluetoothGatt gatt, byte[] data)
      throws CannotWriteCharacteristicException, WritePacketIsTooBigException {
    // Write without response, so the peripheral sends no acknowledgement and nothing is chained
    // from the write completion.
    write(gatt, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, null);
  }

  @Override
  public void reset() {
    mReceivedData = null;
  }

  @Override
  public byte[] getTapResponse() {
    return mReceivedData;
  }

  @Override
  public void initialize(BluetoothGatt gatt, OnCharacteristicInitialized callback) {
    this.initializeError = null;
    this.isInitialized = false;
    protocol.requestMtuSize(gatt, MAX_MTU_SIZE, new BLEProtocol.OnGattOperationCallback() {
      @Override
      public void onResult(int statusCode) {
        if (statusCode != BluetoothGatt.GATT_SUCCESS) {
          InvalidGattStatusException ex = new InvalidGattStatusException(gatt, statusCode);
          initializeError = ex;
          if (callback != null) {
            callback.onCharacteristicInitializedFail(ex);
          }
          // Returns here so notifications are never enabled after a failed MTU request.
          return;
        }
        startNotification(gatt, new CharacteristicAdapter.OnCharacteristicOperationResult() {
          @Override
          public void onResult(BluetoothGattCharacteristic characteristic, int statusCode) {
            if (statusCode != BluetoothGatt.GATT_SUCCESS) {
              InvalidGattStatusException ex = new InvalidGattStatusException(gatt, statusCode);
              initializeError = ex;
              if (callback != null) {
                callback.onCharacteristicInitializedFail(ex);
              }
            } else {
              isInitialized = true;
              if(callback != null) {
                callback.onCharacteristicInitializedSuccess();
              }
            }
          }

          @Override
          public void onError(BluetoothGattCharacteristic characteristic, Exception err) {
            initializeError = err;
            if(callback != null) {
              callback.onCharacteristicInitializedFail(err);
            }
          }
        });

      }

      @Override
      public void onError(Exception ex) {
        initializeError = ex;
        if (callback != null) {
          callback.onCharacteristicInitializedFail(ex);
        }
      }
    });
  }


}
