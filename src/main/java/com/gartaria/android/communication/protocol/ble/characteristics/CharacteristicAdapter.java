/*
 * Wraps one GATT characteristic and turns reads, writes and notification changes into commands
 * queued on the shared BLEProtocol, instead of calling the GATT directly. Each operation is a
 * lambda that starts the platform call and throws if the call is refused; the command pairs it
 * with a notifier holding the caller's result callback. Incoming GATT events arrive through the
 * CharacteristicAdapterCallbacks methods. These pass value changes to an optional value listener
 * and forward every event to the callbacks field, which a subclass may point at itself.
 */
package com.gartaria.android.communication.protocol.ble.characteristics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.gartaria.android.communication.protocol.ble.BLECommandRunnable;
import com.gartaria.android.communication.protocol.ble.BLEProtocol;
import com.gartaria.android.communication.protocol.ble.commands.BLECommand;
import com.gartaria.android.communication.protocol.ble.commands.CharacteristicOperationCompletedNotifier;
import com.gartaria.android.communication.protocol.ble.commands.DescriptorOperationCompletedNotifier;
import com.gartaria.android.communication.protocol.ble.exception.CannotReadCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.CannotSetCharacteristicNotification;
import com.gartaria.android.communication.protocol.ble.exception.CannotWriteCharacteristicException;
import com.gartaria.android.communication.protocol.ble.exception.CharacteristicNotificationNotSupported;
import com.gartaria.android.communication.protocol.ble.exception.DescriptorNotAvailableException;
import com.gartaria.android.communication.protocol.ble.exception.WritePacketIsTooBigException;
import com.gartaria.android.core.util.Helper;

import java.util.UUID;

public class CharacteristicAdapter implements CharacteristicAdapterCallbacks {

    private static final String TAG = "AbstractCharacteristicA";
    /**
     * Standard Bluetooth UUID of the Client Characteristic Configuration descriptor; writing it is
     * what makes the remote side start or stop sending notifications or indications.
     */
    final static UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattCharacteristic characteristic;
    protected final BLEProtocol protocol;
    /**
     * May be null; every event handler below checks it before forwarding.
     */
    protected CharacteristicAdapterCallbacks callbacks; // can be overriden by child class
    /**
     * Read only by onDescriptorWrite, which delivers a notification-descriptor result through it
     * once and then clears it.
     */
    private OnCharacteristicOperationResult cmdCallback;

    /**
     * Single listener set by onValueChanged; a later call replaces the earlier one.
     */
    private OnCharacteristicValueChangedCallback onCharacteristicValueChangedCallback;

    public CharacteristicAdapter(BLEProtocol protocol, BluetoothGattCharacteristic characteristic, CharacteristicAdapterCallbacks callbacks) {
        this.protocol = protocol;
        this.characteristic = characteristic;
        this.callbacks = callbacks;
    }

    public void setCallbacks(CharacteristicAdapterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     *
     * @return TRUE if characteristic is writable, FALSE otherwise
     */
    public boolean isWritable() {
        final int properties = characteristic.getProperties();
        // & binds tighter than |, so this ORs the two masked bits. For example, a characteristic
        // with only WRITE_NO_RESPONSE (0x04) gives 0 | 0x04 = 4, which counts as writable.
        return (properties & BluetoothGattCharacteristic.PROPERTY_WRITE | properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /**
     * Enable notification (or indication) on the characteristic
     * @param gatt
     * @param callback
     */
    public void startNotification(BluetoothGatt gatt, OnCharacteristicOperationResult callback) {
        startOrStopValueChangedSubscription(gatt, true, callback);
    }
    public void stopNotification(BluetoothGatt gatt, OnCharacteristicOperationResult callback) {
        startOrStopValueChangedSubscription(gatt, false, callback);
    }


    /**
     * Both steps are needed: setCharacteristicNotification only enables local delivery in the
     * Android stack, while the descriptor write tells the peripheral to send. A refused call is
     * thrown from the lambda because no GATT callback would follow it.
     */
    private void startOrStopValueChangedSubscription(BluetoothGatt gatt, boolean enable, OnCharacteristicOperationResult callback)
    {
        queueCommand(callback, () -> {
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                throw new CannotSetCharacteristicNotification(characteristic);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
            if(descriptor == null) {
                throw new DescriptorNotAvailableException(characteristic, NOTIFICATION_DESCRIPTOR_UUID);
            }
            // When a characteristic supports both, notification wins because it is tested first;
            // one with neither property cannot be subscribed and fails here.
            if(enable) {
                int properties = characteristic.getProperties();
                if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    throw new CharacteristicNotificationNotSupported(characteristic);
                }
            } else {
                // Disabling writes the same value whatever properties the characteristic has.
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (!gatt.writeDescriptor(descriptor)) {
                throw new CannotSetCharacteristicNotification(characteristic);
            }
        });
    }

    /**
     * Wraps the operation with a notifier bound to this characteristic and the caller's callback,
     * then hands it to the protocol queue; cb may be null, as the subclasses pass for their
     * writes.
     */
    void queueCommand(OnCharacteristicOperationResult cb, BLECommandRunnable runnable) {
        protocol.queueCommand(new BLECommand(runnable, new CharacteristicOperationCompletedNotifier(cb, characteristic)));
    }

    /**
     * Descriptor variant: the notifier is bound to the descriptor instead of the characteristic.
     */
    void queueCommand(OnDescriptorOperationResult cb, BLECommandRunnable runnable, BluetoothGattDescriptor descriptor) {
        protocol.queueCommand(new BLECommand(runnable, new DescriptorOperationCompletedNotifier(cb, descriptor)));
    }

    /**
     *
     * @return value of the current characteristic
     */
    public byte[] getValue() {
        // Returns whatever the platform last stored on the characteristic, whether from a read, a
        // notification or a setValue before a write.
        return characteristic.getValue();
    }

    /**
     * Read on characteristic
     * @param callback
     */
    public void read(OnCharacteristicOperationResult callback) {
        queueCommand(callback, () -> {
            // false means the read was not started, so no onCharacteristicRead would end the command.
            if (!protocol.getGatt().readCharacteristic(characteristic)) {
                throw new CannotReadCharacteristicException(characteristic);
            }
        });
    }

    /**
     * Read on descriptor
     * @param descriptorUUID
     * @param callback
     */
    public void readDescriptor(UUID descriptorUUID, OnDescriptorOperationResult callback) {
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        // A missing descriptor is reported straight to the callback, with a null descriptor
        // argument, and nothing is queued.
        if(descriptor == null && callback != null) {
            callback.onError(null, new DescriptorNotAvailableException(characteristic, descriptorUUID));
            return;
        }
        queueCommand(callback, () -> {
            if (!protocol.getGatt().readDescriptor(descriptor)) {
                throw new CannotReadCharacteristicException(characteristic);
            }
        }, descriptor);
    }

    /**
     * triggered by onCharacteristicValueChanged
     * @param onCharacteristicValueChangedCallback
     */
    public void onValueChanged(OnCharacteristicValueChangedCallback onCharacteristicValueChangedCallback) {
        // Only one listener is kept; onCharacteristicValueChanged passes it the characteristic's
        // current bytes.
        this.onCharacteristicValueChangedCallback = onCharacteristicValueChangedCallback;
    }

    /**
     * Write on characteristic
     * @param gatt
     * @param data
     * @param writeType
     * @throws CannotWriteCharacteristicException
     * @throws WritePacketIsTooBigException
     */
    public void write(final BluetoothGatt gatt, final byte[] data, final int writeType, final OnCharacteristicOperationResult callback) throws CannotWriteCharacteristicException, WritePacketIsTooBigException {
        queueCommand(callback, () -> {
            // An oversized packet is only logged; the write still proceeds at the given size.
            if(data.length > protocol.getMTU()) {
                Log.w(TAG, "current mtu is " + protocol.getMTU() + " bytes but writing " + data.length + " bytes");
            }

            Log.d(TAG, "_writeData ... packet = "+"0x" + Helper.ByteArrayToHexString(data) + " (size = " + data.length + ")");
            // The platform write sends the value and write type stored on the characteristic
            // object, so both must be set before writeCharacteristic.
            characteristic.setValue(data);
            characteristic.setWriteType(writeType);
            boolean writeSuccess = gatt.writeCharacteristic(characteristic);
            // False means the stack never started the write, so no onCharacteristicWrite will
            // follow; throwing is what surfaces the failure.
            if(!writeSuccess) {
                Log.w(TAG, "Cannot write on characteristic on first try. WRITE ENABLED: " + isWritable() + "/ Write type: " + characteristic.getWriteType());
                throw new CannotWriteCharacteristicException(gatt, characteristic);
            }
            Log.d(TAG, "_writeData OK ! packet = "+"0x" + Helper.ByteArrayToHexString(data) + " (size = " + data.length + ")");
        });
    }

    @Override
    public void onCharacteristicValueChanged(BluetoothGatt gatt) {
        // The value listener runs first with the raw bytes, then the same event goes to callbacks.
        if(onCharacteristicValueChangedCallback != null) {
            onCharacteristicValueChangedCallback.onCharacteristicValueChanged(characteristic.getValue());
        }
        if(callbacks != null) {
            callbacks.onCharacteristicValueChanged(gatt);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, int status) throws WritePacketIsTooBigException, CannotWriteCharacteristicException {
        if(callbacks != null) {
            callbacks.onCharacteristicWrite(gatt, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, int status) {
        if(callbacks != null) {
            callbacks.onCharacteristicRead(gatt, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only writes to the notification descriptor complete a pending cmdCallback; clearing it
        // keeps a later descriptor write from firing it again.
        if(descriptor.getUuid().equals(NOTIFICATION_DESCRIPTOR_UUID)) {
            if(cmdCallback != null) {
                cmdCallback.onResult(characteristic, status);
                cmdCallback = null;
            }
        }
        if(callbacks != null) {
            callbacks.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * Result callback for descriptor reads; onError gets a null descriptor when the descriptor
     * does not exist.
     */
    public interface OnDescriptorOperationResult {
        void onResult(BluetoothGattDescriptor  descriptor, int status);
        void onError(BluetoothGattDescriptor  descriptor, Exception ex);
    }

    public interface OnCharacteristicValueChangedCallback {
        void onCharacteristicValueChanged(byte[] value);
    }

    /**
     * Result callback for queued characteristic operations; the initialize methods treat any
     * onResult status other than GATT_SUCCESS as a failure.
     */
    public interface OnCharacteristicOperationResult {
        void onResult(BluetoothGattCharacteristic characteristic, int status);
        void onError(BluetoothGattCharacteristic characteristic, Exception ex);
    }


}
