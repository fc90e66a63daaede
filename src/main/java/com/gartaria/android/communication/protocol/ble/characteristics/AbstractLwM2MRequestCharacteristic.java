/*
 * Base for characteristics that carry one request and its reply. Subclasses run an asynchronous
 * initialize step that either sets isInitialized or records initializeError. They send a request
 * with sendLwM2MTapRequest and expose the last reply through getTapResponse until reset clears it.
 */
package com.gartaria.android.communication.protocol.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;

public abstract class AbstractLwM2MRequestCharacteristic extends CharacteristicAdapter implements CharacteristicAdapterCallbacks {

    protected boolean isInitialized;
    protected Exception initializeError;

    protected AbstractLwM2MRequestCharacteristic(BLEProtocol protocol, BluetoothGattCharacteristic characteristic) {
        super(protocol, characteristic, null);
        isInitialized = false;
        // Points the callback field at this object, so the base class's event dispatch reaches the
        // subclass's own CharacteristicAdapterCallbacks overrides.
        this.callbacks = this;
    }

    /**
     * A recorded initialization error wins: once initialize has failed, this throws that exception
     * instead of returning false.
     */
    public boolean isInitialized() throws Exception {
        if(initializeError != null) {
            throw initializeError;
        }
        return this.isInitialized;
    }

    public abstract void initialize(BluetoothGatt gatt, OnCharacteristicInitialized callback);

    public abstract void sendLwM2MTapRequest(BluetoothGatt gatt, byte[] data) throws WritePacketIsTooBigException, CannotWriteCharacteristicException;

    public abstract void reset();

    public abstract byte[] getTapResponse();

    public interface OnCharacteristicInitialized {
        void onCharacteristicInitializedSuccess();
        void onCharacteristicInitializedFail(Exception error);
    }
}
