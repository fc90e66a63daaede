/*
 * Sends each request as one write and treats each notification as a whole reply, with no chunking
 * or checksum; for that reason initialize first asks the protocol for a 255-byte MTU.
 * Notifications are enabled only after that request succeeds, and isInitialized turns true only
 * when both steps succeed. A failure at either step is stored in initializeError and reported to
 * the callback. The latest notified value is kept until reset or the next notification.
 */
package com.gartaria.android.communication.protocol.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.InvalidGattStatusException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;
import com.gartaria.android.core.util.Helper;

public class LwM2MMTURequestCharacteristicAdapter extends AbstractLwM2MRequestCharacteristic {

    private static final String TAG = "TapSplittedRequestChara";

    private byte[] mReceivedData;

    /**
     * MTU requested in initialize; requests depend on it because the base write only logs packets
     * larger than the current MTU and does not reject them.
     */
    private static final int MAX_MTU_SIZE = 255;

    public LwM2MMTURequestCharacteristicAdapter(BLEProtocol protocol, BluetoothGattCharacteristic characteristic) {
        super(protocol, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, int status) {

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
        // Empty or null notifications leave the previous response in place.
        if(data == null || data.length == 0) {
            Log.e(TAG, "Received null data on characteristic " + characteristic.getUuid());
            return;
        }
        Log.d(TAG, characteristic.getUuid() + " received data: " + Helper.ByteArrayToHexString(data));
        // Each notification replaces the stored response in full; nothing is appended across
        // notifications.
        this.onTapResponse(data);
    }

    private void onTapResponse(byte[] data) {
        mReceivedData = data;
    }

    @Override
    public void sendLwM2MTapRequest(BluetoothGatt gatt, byte[] data) throws CannotWriteCharacteristicException, WritePacketIsTooBigException {
        // The whole request goes out as one unacknowledged packet, sized by the MTU negotiated in
        // initialize.
        write(gatt, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, null);
    }

    @Override
    public void reset() {
        // Clears only the response; there is no send state to drop.
        mReceivedData = null;
    }

    @Override
    public byte[] getTapResponse() {
        return mReceivedData;
    }

    @Override
    public void initialize(BluetoothGatt gatt, OnCharacteristicInitialized callback) {
        // Flags are reset first so a repeat call does not report the previous outcome while the
        // MTU exchange is pending.
        initializeError = null;
        isInitialized = false;

        // The MTU exchange must finish before notifications are enabled; startNotification is
        // queued only from the success branch.
        protocol.requestMtuSize(gatt, MAX_MTU_SIZE, new BLEProtocol.OnGattOperationCallback() {
            @Override
            public void onResult(int statusCode) {
                if(statusCode != BluetoothGatt.GATT_SUCCESS) {
                    InvalidGattStatusException ex = new InvalidGattStatusException(gatt, statusCode);
                    initializeError = ex;
                    if(callback != null) {
                        callback.onCharacteristicInitializedFail(ex);
                    }
                } else {
                    startNotification(gatt, new OnCharacteristicOperationResult() {
                        @Override
                        public void onResult(BluetoothGattCharacteristic characteristic, int statusCode) {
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
                            initializeError = ex;
                            if(callback != null) {
                                callback.onCharacteristicInitializedFail(ex);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception ex) {
                // An MTU request error ends initialization without attempting the subscription.
                initializeError = ex;
                if(callback != null) {
                    callback.onCharacteristicInitializedFail(ex);
                }
            }
        });
    }

}
