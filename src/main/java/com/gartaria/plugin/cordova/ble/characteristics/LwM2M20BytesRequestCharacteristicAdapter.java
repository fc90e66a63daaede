/*
 * Sends a request over one BLE characteristic as a chain of small writes and rebuilds the reply
 * from notification chunks. sendLwM2MTapRequest splits the payload and writes the first chunk, and
 * each successful write completion in onCharacteristicWrite writes the next, so only one chunk is
 * in flight at a time. Incoming notifications are appended to a packet builder until it reports
 * all chunks, and the finished frame is kept for getTapResponse. initialize must enable
 * notifications before a reply can arrive, and reset or a new request discards partial state in
 * both directions.
 */
package com.gartaria.plugin.cordova.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.characteristics.AbstractLwM2MRequestCharacteristic;
import com.gartaria.android.communication.protocol.ble.characteristics.CharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.BLEPacketBuilder;
import com.gartaria.android.communication.protocol.ble.BLEPacketSplitter;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.InvalidGattStatusException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;
import com.gartaria.android.core.util.Helper;

public class LwM2M20BytesRequestCharacteristicAdapter extends AbstractLwM2MRequestCharacteristic {
  private static final String TAG = "TapSplittedRequestChara";
  /**
   * Size argument given to each new packet builder created for an incoming reply.
   */
  private static final int RECEIVED_BUFFER_LENGTH = 255;
  /**
   * Chunk limit handed to the splitter; the log in sendLwM2MTapRequest counts each resulting
   * packet as 20 bytes.
   */
  private static final int MAX_PACKET_LENGTH_WITHOUT_OFFSET = 19;

  /**
   * Holds reply chunks between notifications; it is created on the first chunk and is not cleared
   * when a reply completes, only by a new request or reset.
   */
  private BLEPacketBuilder mPacketBuilder;
  /**
   * Outgoing chunks still to send; null when no request is in progress, which
   * onCharacteristicWrite treats as an illegal state.
   */
  private BLEPacketSplitter mSendPacketChunks;
  private byte[] mReceivedData;

  public LwM2M20BytesRequestCharacteristicAdapter(
      BLEProtocol protocol,
      BluetoothGattCharacteristic characteristic) {
    super(protocol, characteristic);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, int status)
      throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
    // A failed write sends nothing more and leaves the remaining chunks queued, so the request
    // stalls until reset or a new request replaces the splitter.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      if(mSendPacketChunks == null) {
        throw new IllegalStateException("mSendPacketChunks should not be null");
      }
      if(mSendPacketChunks.hasNextPacket()) {
        sendNextPacketChunk(gatt, mSendPacketChunks.getNextPacket());
      }
      else {
        // The last chunk was acknowledged, and dropping the splitter marks the send as finished,
        // so any further write completion now throws.
        mSendPacketChunks = null;
      }

    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, int status) {

  }


  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

  }

  @Override
  public void onCharacteristicValueChanged(BluetoothGatt gatt) {
    byte data[] = characteristic.getValue();
    Log.d(TAG, "onCharacteristicChanged characteristic: " + characteristic.getUuid() + ". Gatt: " + gatt + ", data: " + ((data != null) ? Helper.ByteArrayToHexString(data) : "NULL"));

    // Empty notifications are ignored without touching the builder, so they neither complete nor
    // disturb a reply.
    if (data == null || data.length == 0) {
      Log.e(TAG, "Received null data on characteristic " + characteristic.getUuid());
      return;
    }
    Log.d(TAG, characteristic.getUuid() + " received data: " + Helper.ByteArrayToHexString(data));

    if (mPacketBuilder == null) {
      mPacketBuilder = new BLEPacketBuilder(RECEIVED_BUFFER_LENGTH);
    }
    mPacketBuilder.append(data);
    if (mPacketBuilder.hasAllChunks()) {
      byte[] result = mPacketBuilder.getData();
      // On a checksum mismatch the frame is still delivered, but its last two bytes are
      // overwritten with a fixed code, so the caller sees an error status instead of the received
      // trailer; this relies on the frame holding at least two bytes.
      if (!mPacketBuilder.isChecksumValid()) {
        Log.e(TAG, "Checksum is not valid (expected " + (int) mPacketBuilder.readChecksumInData() + " but found " + (int) mPacketBuilder.computeChecksum() + "). Adding wrong checksum APDU error code." + "Original frame: " +Helper.ByteArrayToHexString(result));
        result[result.length -2] = (byte) 0x66;
        result[result.length -1] = (byte) 0x02;
      }
      Log.i(TAG, "RECEIVED ALL CHUNKS: " + mPacketBuilder);
      mReceivedData = result;
      onTapResponse(result);
    } else {
      Log.d(TAG, "RECEIVED NEW CHUNK! ");
    }

  }

  private void onTapResponse(byte[] data) {
    mReceivedData = data;
  }

  /**
   * Uses the default write type, which asks the peripheral to acknowledge; that acknowledgement is
   * what advances the chunk chain.
   */
  private void sendNextPacketChunk(BluetoothGatt gatt, byte[] nextChunk) throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
    write(gatt, nextChunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, null);
  }

  @Override
  public void sendLwM2MTapRequest(BluetoothGatt gatt, byte[] data)
      throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
    // Drops any partly built reply from an earlier exchange so its chunks are not mixed with the
    // answer to this request.
    mPacketBuilder = null;
    mSendPacketChunks = BLEPacketSplitter.wrapWithChecksum(data, MAX_PACKET_LENGTH_WITHOUT_OFFSET);
    Log.d(TAG, "sendLwM2MTapRequest: " + mSendPacketChunks.getTotalNumberOfPacket() + " packets of 20 bytes");
    // Only the first chunk is written here; the rest follow one per successful write completion.
    sendNextPacketChunk(gatt, mSendPacketChunks.getNextPacket());
  }

  @Override
  public void reset() {
    mReceivedData = null;
    mPacketBuilder = null;
    mSendPacketChunks = null;
  }

  @Override
  public byte[] getTapResponse() {
    return mReceivedData;
  }

  @Override
  public void initialize(BluetoothGatt gatt, OnCharacteristicInitialized callback) {
    // Clears the outcome of any earlier attempt, as the MTU adapter does.
    this.initializeError = null;
    this.isInitialized = false;
    // isInitialized becomes true only when the notification setup reports GATT_SUCCESS; a
    // non-success status and an exception both record initializeError and call the failure
    // callback, and a null callback is tolerated.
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

}
