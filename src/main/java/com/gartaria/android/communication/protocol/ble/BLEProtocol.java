/*
 * Connects to a device over GATT and exchanges LwM2M frames on one characteristic. _connect resets
 * per-attempt state, opens the link and blocks on connectLatch while the callbacks run connection,
 * service discovery and initialization of the MTU adapter, falling back to the 20-byte adapter
 * when the larger MTU was refused. GATT operations go through commandQueue, where currentCommand
 * marks the one awaiting its event and completeCommand starts the next. write hands a message to
 * the adapter; read waits on responseLock until the adapter yields a response.
 */
package com.gartaria.android.communication.protocol.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.gartaria.android.communication.client.impl.protocol.AbstractComProtocol;
import com.gartaria.android.communication.client.impl.protocol.ConnectionState;
import com.gartaria.android.communication.client.impl.protocol.HostProtocol;
import com.gartaria.android.communication.client.impl.protocol.exception.TimeOutException;
import com.gartaria.android.communication.protocol.ble.characteristics.AbstractLwM2MRequestCharacteristic;
import com.gartaria.android.communication.protocol.ble.characteristics.LwM2M20BytesRequestCharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.characteristics.LwM2MMTURequestCharacteristicAdapter;
import com.gartaria.android.communication.protocol.ble.commands.BLECommand;
import com.gartaria.android.communication.protocol.ble.commands.GattOperationCompletedNotifier;
import com.gartaria.android.communication.protocol.ble.exception.InvalidGattStatusException;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LwM2M over Bluetooth Low Energy: one characteristic of the SPP-over-LE service carries the
 * request and response frames. GATT operations run one at a time from a command queue.
 */
public class BLEProtocol extends AbstractComProtocol {

    private static final String TAG = "BLEProtocol";

    /**
     * ATT MTU before any exchange, which leaves 20 bytes a write.
     */
    private static final int DEFAULT_MTU = 23;

    public interface OnGattOperationCallback {
        void onResult(int status);

        void onError(Exception ex);
    }

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Starts at 23 on each connect and changes only when onMtuChanged reports success.
     */
    private int mtu = DEFAULT_MTU;
    /**
     * Set by a failed MTU exchange; initializeCharacteristic reads it to decide on the 20-byte
     * fallback.
     */
    private boolean mtuRefused;
    /**
     * Null until service discovery finds the characteristic, so the GATT callbacks check it; write
     * and read use it unchecked and need a finished connect.
     */
    private AbstractLwM2MRequestCharacteristic lwm2mCharacteristic;

    private final LinkedList<BLECommand> commandQueue = new LinkedList<>();
    /**
     * Non-null while a started GATT operation waits for its event; runNextCommand starts nothing
     * until it is cleared.
     */
    private BLECommand currentCommand;

    /**
     * A new latch of count 1 per connect attempt, released once by the first success or failure.
     */
    private CountDownLatch connectLatch;
    private Exception connectError;
    /**
     * read checks and waits under this monitor, and onCharacteristicChanged notifies under it, so
     * no response lands between the check and the wait.
     */
    private final Object responseLock = new Object();

    public BLEProtocol(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getMTU() {
        return mtu;
    }

    /**
     * Queued so it never overlaps another GATT operation; a false return from requestMtu throws
     * and fails the command, otherwise onMtuChanged ends it.
     */
    public void requestMtuSize(BluetoothGatt gatt, int size, OnGattOperationCallback callback) {
        queueCommand(new BLECommand(() -> {
            if (!gatt.requestMtu(size)) {
                throw new InvalidGattStatusException(gatt, BluetoothGatt.GATT_FAILURE);
            }
        }, new GattOperationCompletedNotifier(callback)));
    }

    /**
     * If a command is already running, this one waits in the queue until completeCommand starts
     * it.
     */
    public void queueCommand(BLECommand command) {
        synchronized (commandQueue) {
            commandQueue.add(command);
        }
        runNextCommand();
    }

    private void runNextCommand() {
        BLECommand command;
        // Taking the head and marking it current under one lock keeps two threads from starting
        // commands at once; the run itself happens outside the lock.
        synchronized (commandQueue) {
            if (currentCommand != null || commandQueue.isEmpty()) {
                return;
            }
            command = currentCommand = commandQueue.poll();
        }
        try {
            command.runnable.run();
        } catch (Exception ex) {
            // A throwing start ends the command with GATT_FAILURE and moves on; if its event
            // already ended it, completeCommand ignores this.
            completeCommand(command, BluetoothGatt.GATT_FAILURE, ex);
        }
    }

    /**
     * Ends the command in progress with the status of the GATT event that closes it.
     */
    private void completeCommand(int status) {
        completeCommand(currentCommand, status, null);
    }

    private void completeCommand(BLECommand command, int status, Exception error) {
        synchronized (commandQueue) {
            // A GATT event may arrive inside the command's own call (or twice): end it once.
            if (command == null || currentCommand != command) {
                return;
            }
            // Cleared before the notifier runs, so a notifier may queue a follow-up, and
            // runNextCommand below then starts the queue's head.
            currentCommand = null;
        }
        if (error != null) {
            command.notifier.notifyError(error);
        } else {
            command.notifier.notifyResult(status);
        }
        runNextCommand();
    }

    /**
     * Pending commands are dropped unnotified; the event of one already started is ignored,
     * because currentCommand no longer matches it.
     */
    private void clearCommands() {
        synchronized (commandQueue) {
            commandQueue.clear();
            currentCommand = null;
        }
    }

    private void onConnectFailed(Exception error) {
        // Only the first failure counts; once the latch is at zero, later events such as a
        // disconnect after a timeout change nothing.
        if (connectLatch != null && connectLatch.getCount() > 0) {
            connectError = error;
            connectLatch.countDown();
        }
    }

    /**
     * MTU mode first; when the device refuses the larger MTU, 20-byte mode on the same
     * characteristic.
     */
    private void initializeCharacteristic(BluetoothGatt gatt, AbstractLwM2MRequestCharacteristic adapter) {
        lwm2mCharacteristic = adapter;
        adapter.initialize(gatt, new AbstractLwM2MRequestCharacteristic.OnCharacteristicInitialized() {
            @Override
            public void onCharacteristicInitializedSuccess() {
                connectLatch.countDown();
            }

            @Override
            public void onCharacteristicInitializedFail(Exception error) {
                // The fallback happens at most once per attempt: the 20-byte adapter is not an MTU
                // adapter, so its own failure goes to onConnectFailed.
                if (mtuRefused && adapter instanceof LwM2MMTURequestCharacteristicAdapter) {
                    Log.i(TAG, "Larger MTU refused by " + device.getAddress() + ", using 20-byte packets");
                    initializeCharacteristic(gatt, new LwM2M20BytesRequestCharacteristicAdapter(BLEProtocol.this, adapter.characteristic));
                } else {
                    onConnectFailed(error);
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status " + status + ", state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A false return from discoverServices fails the attempt now instead of letting
                // _connect wait out the timeout.
                BLEProtocol.this.gatt = gatt;
                if (!gatt.discoverServices()) {
                    onConnectFailed(new InvalidGattStatusException(gatt, BluetoothGatt.GATT_FAILURE));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // During a connect attempt this fails it with the event's status; after a finished
                // connect only the check below acts.
                onConnectFailed(new InvalidGattStatusException(gatt, status));
                if (isUnwantedDisconnection()) {
                    setConnectionStatus(ConnectionState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectFailed(new InvalidGattStatusException(gatt, status));
                return;
            }
            BluetoothGattService service = gatt.getService(Constants.SERVICE_SPP_OVER_LE);
            // A missing service and a missing characteristic both end in the same
            // IllegalStateException.
            BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(Constants.CHARACTERISTIC_LWM2M) : null;
            if (characteristic == null) {
                onConnectFailed(new IllegalStateException("No LwM2M characteristic on " + device.getAddress()));
                return;
            }
            initializeCharacteristic(gatt, new LwM2MMTURequestCharacteristicAdapter(BLEProtocol.this, characteristic));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BLEProtocol.this.mtu = mtu;
            } else {
                mtuRefused = true;
            }
            completeCommand(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The adapter handles the new value before read is woken, so read's recheck sees it.
            synchronized (responseLock) {
                if (lwm2mCharacteristic != null) {
                    lwm2mCharacteristic.onCharacteristicValueChanged(gatt);
                }
                responseLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The command ends before the adapter sees the result, so anything the adapter queues
            // from its handler can start at once.
            completeCommand(status);
            try {
                if (lwm2mCharacteristic != null) {
                    lwm2mCharacteristic.onCharacteristicWrite(gatt, status);
                }
            } catch (Exception ex) {
                notifyError(ex);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            completeCommand(status);
            if (lwm2mCharacteristic != null) {
                lwm2mCharacteristic.onCharacteristicRead(gatt, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            completeCommand(status);
            if (lwm2mCharacteristic != null) {
                lwm2mCharacteristic.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            completeCommand(status);
        }
    };

    @Override
    protected void _connect() throws Exception {
        // Each attempt starts from an empty queue, the default MTU and no adapter, so a reconnect
        // keeps nothing from the last link.
        clearCommands();
        mtu = DEFAULT_MTU;
        mtuRefused = false;
        lwm2mCharacteristic = null;
        connectError = null;
        connectLatch = new CountDownLatch(1);
        // autoConnect is false and the LE transport is forced, per the Android connectGatt
        // parameters.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        boolean done = connectLatch.await(protocolConfiguration.connectionTimeoutMillis, TimeUnit.MILLISECONDS);
        // await returns false on timeout; when it returned true, connectError is non-null here.
        // Both cases close the link, then rethrow that error or throw TimeOutException, for
        // example after 10 s with connectionTimeoutMillis 10000 and no services found.
        if (!done || connectError != null) {
            _disconnect();
            throw done ? connectError : new TimeOutException("Connection timeout over " + getType());
        }
    }

    @Override
    protected void _disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        clearCommands();
    }

    @Override
    public void write(byte[] message) throws Exception {
        lwm2mCharacteristic.reset();
        lwm2mCharacteristic.sendLwM2MTapRequest(gatt, message);
    }

    /**
     * Waits up to the send timeout for the characteristic's response to the last write.
     */
    @Override
    public byte[] read() throws Exception {
        // The deadline is fixed once, so wakeups with no response do not stretch the wait; with
        // sendTimeoutMillis 3000 and a change at 1000 ms, the next wait is about 2000 ms.
        long deadline = System.currentTimeMillis() + protocolConfiguration.sendTimeoutMillis;
        synchronized (responseLock) {
            byte[] response;
            // Every characteristic change wakes this loop, so getTapResponse is asked again each
            // time until it returns non-null.
            while ((response = lwm2mCharacteristic.getTapResponse()) == null) {
                long left = deadline - System.currentTimeMillis();
                // The check also keeps wait from being called with 0, which would wait with no
                // limit.
                if (left <= 0) {
                    throw new TimeOutException("No response over " + getType() + " within " + protocolConfiguration.sendTimeoutMillis + " ms");
                }
                responseLock.wait(left);
            }
            return response;
        }
    }

    @Override
    public HostProtocol getType() {
        return HostProtocol.BLE;
    }

    @Override
    public String toString() {
        return "BLEProtocol " + device.getAddress();
    }
}
