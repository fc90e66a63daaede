/*
 * Sends a request over a characteristic in small chunks and rebuilds the notified reply from
 * chunks. sendLwM2MTapRequest splits the data with a checksum and writes the first chunk, and each
 * successful onCharacteristicWrite writes the next until the splitter is empty. Incoming
 * notifications are appended to a BLEPacketBuilder until it reports all chunks, and the assembled
 * frame becomes what getTapResponse returns. initialize only enables notifications, and reset
 * drops the state of both directions.
 */
package com.gartaria.android.communication.protocol.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.BLEPacketBuilder;
import com.gartaria.android.communication.protocol.ble.BLEPacketSplitter;
import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.InvalidGattStatusException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;
import com.gartaria.android.core.util.Helper;

public class LwM2M20BytesRequestCharacteristicAdapter extends AbstractLwM2MRequestCharacteristic {

    private static final String TAG = "TapSplittedRequestChara";
    /**
     * Non-null only while a request is being sent; onCharacteristicWrite uses it to find the next
     * chunk.
     */
    private BLEPacketSplitter mSendPacketChunks;
    private BLEPacketBuilder mPacketBuilder;

    /**
     * Last complete reply; stays null until every chunk of a response has arrived.
     */
    private byte[] mReceivedData;

    /**
     * Capacity given to each new packet builder.
     */
    private static final int RECEIVED_BUFFER_LENGTH = 255;
    /**
     * Chunk payload length passed to the splitter; the send log reports these as 20-byte packets.
     */
    private static final int MAX_PACKET_LENGTH_WITHOUT_OFFSET = 19;

    public LwM2M20BytesRequestCharacteristicAdapter(BLEProtocol protocol, BluetoothGattCharacteristic characteristic) {
        super(protocol, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, int status) throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
        // Writes are chained: the next chunk is queued only after the previous one succeeds, so a
        // non-success status sends nothing further.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write completion with no request in progress is rejected.
            if(mSendPacketChunks == null) {
                throw new IllegalStateException("mSendPacketChunks should not be null");
            }
            if(mSendPacketChunks.hasNextPacket()) {
                sendNextPacketChunk(gatt, mSendPacketChunks.getNextPacket());

            } else {
                // Clearing marks the request as fully sent.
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
        byte[] data = characteristic.getValue();
        Log.d(TAG, "onCharacteristicChanged characteristic: " +characteristic.getUuid()+". Gatt: " + gatt + ", data: " + (data != null ? Helper.ByteArrayToHexString(data) : "NULL"));
        // Empty notifications are ignored and never reach the builder.
        if(data == null || data.length == 0) {
            Log.e(TAG, "Received null data on characteristic " + characteristic.getUuid());
            return;
        }
        Log.d(TAG, characteristic.getUuid() + " received data: " + Helper.ByteArrayToHexString(data));


        // The builder is created lazily on the first chunk after a reset or a new request, so all
        // chunks of one reply accumulate in the same builder.
        if (mPacketBuilder == null) {
            mPacketBuilder = new BLEPacketBuilder(RECEIVED_BUFFER_LENGTH);
        }
        mPacketBuilder.append(data);
        if (mPacketBuilder.hasAllChunks()) {
            final byte[] result = mPacketBuilder.getData();
            if (!mPacketBuilder.isChecksumValid()) {
                final String errorMessage =
                        "Checksum is not valid (expected " + (int) mPacketBuilder.readChecksumInData() + " but found " + (int) mPacketBuilder.computeChecksum() + "). Adding wrong checksum APDU error code." +
                                "Original frame: " + Helper.ByteArrayToHexString(result);
                Log.e(TAG, errorMessage);
                // On a bad checksum the frame is still delivered, but its last two bytes are
                // replaced by the fixed pair the log calls a wrong-checksum error code, so a
                // caller reading the frame's end finds that code.
                result[result.length - 2] = (byte) 0x66;
                result[result.length - 1] = (byte) 0x02;
            }
            Log.i(TAG, "RECEIVED ALL CHUNKS: " + mPacketBuilder);
            mReceivedData = result;
            this.onTapResponse(result);
        } else {
            Log.d(TAG, "RECEIVED NEW CHUNK! ");
        }
    }

    private void onTapResponse(byte[] data) {
        mReceivedData = data;
    }

    private void sendNextPacketChunk(BluetoothGatt gatt, byte[] data) throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
        // WRITE_TYPE_DEFAULT asks for a GATT write response, whose onCharacteristicWrite drives
        // the next chunk; no result callback is passed.
        write(gatt, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, null);
    }

    @Override
    public void sendLwM2MTapRequest(BluetoothGatt gatt, byte[] data) throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
        // Dropping the builder here makes the reply to this request start from an empty buffer.
        mPacketBuilder = null; // reset anterior packet
        mSendPacketChunks = BLEPacketSplitter.wrapWithChecksum(data, MAX_PACKET_LENGTH_WITHOUT_OFFSET);
        Log.d(TAG, "sendLwM2MTapRequest: " + mSendPacketChunks.getTotalNumberOfPacket() + " packets of 20 bytes");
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
        // Flags are reset first so a repeat call does not report the previous outcome while the
        // new subscription is pending.
        initializeError = null;
        isInitialized = false;
        startNotification(gatt, new OnCharacteristicOperationResult() {
            @Override
            public void onResult(BluetoothGattCharacteristic characteristic, int statusCode) {
                // A non-success status is stored as the initialization error, so later
                // isInitialized calls throw it.
                if(statusCode != BluetoothGatt.GATT_SUCCESS) {
                    InvalidGattStatusException ex = new InvalidGattStatusException(gatt, statusCode);
                    initializeError = ex;
                    if(callback != null) {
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
            public void onError(BluetoothGattCharacteristic characteristic, Exception ex) {
                // isInitialized stays false, and the exception is kept for isInitialized to throw.
                initializeError = ex;
                if(callback != null) {
                    callback.onCharacteristicInitializedFail(ex);
                }
            }
        });
    }

}
