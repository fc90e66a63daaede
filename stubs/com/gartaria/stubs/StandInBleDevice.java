package com.gartaria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.gartaria.android.communication.protocol.ble.BLEPacketBuilder;
import com.gartaria.android.communication.protocol.ble.BLEPacketSplitter;
import com.gartaria.android.communication.protocol.ble.Constants;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the BLE radio of a GartaRia device, on Robolectric's Bluetooth shadows. Its GATT
 * connection interceptor serves the LwM2M service and characteristic, accepts the connection, and
 * answers each request written to the characteristic with notifications through the connection's
 * callback, from its own thread as a radio would: one frame a write once the larger MTU is
 * granted, 20-byte chunks with a checksum otherwise. It can act as an older device that refuses
 * the larger MTU, refuse notifications, stay silent, drop the link, and report itself to running
 * scans.
 */
public class StandInBleDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEFAULT_MTU = 23;

    public final StandInDevice device;
    public final BluetoothDevice bluetoothDevice;
    public boolean refuseLargerMtu;
    public boolean refuseNotification;
    public boolean silent;

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic characteristic;
    private boolean chunked;
    private BLEPacketBuilder chunks;

    public StandInBleDevice(StandInDevice device, String address) {
        this.device = device;
        this.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(bluetoothDevice);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setName("GartaRia " + device.get("/3//2"));
        shadow.setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(Constants.SERVICE_SPP_OVER_LE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(Constants.CHARACTERISTIC_LWM2M,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        if (!refuseNotification) {
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        client = shadowGatt.getGattCallback();
        chunked = true;
        chunks = null;
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                client.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                client.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                chunked = refuseLargerMtu;
                if (refuseLargerMtu) {
                    client.onMtuChanged(gatt, DEFAULT_MTU, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                } else {
                    client.onMtuChanged(gatt, mtu, status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                // Queued before the client writes its next chunk from this callback, so the radio
                // receives the chunks in the order they are written.
                byte[] value = written.getValue().clone();
                radio.execute(() -> receive(value));
                client.onCharacteristicWrite(gatt, written, status);
            }
        });
        radio.execute(() -> shadowGatt.notifyConnection(bluetoothDevice.getAddress()));
    }

    private void receive(byte[] value) {
        if (silent) {
            return;
        }
        if (!chunked) {
            notifyClient(device.answer(value));
            return;
        }
        if (chunks == null) {
            chunks = new BLEPacketBuilder(255);
        }
        chunks.append(value);
        if (chunks.hasAllChunks()) {
            byte[] answer = chunks.isChecksumValid() ? device.answer(chunks.getData()) : StandInDevice.frame(new byte[0], StandInDevice.BAD_REQUEST);
            chunks = null;
            BLEPacketSplitter splitter = BLEPacketSplitter.wrapWithChecksum(answer, 19);
            while (splitter.hasNextPacket()) {
                notifyClient(splitter.getNextPacket());
            }
        }
    }

    private void notifyClient(byte[] value) {
        characteristic.setValue(value);
        client.onCharacteristicChanged(gatt, characteristic, value);
    }

    /**
     * The link drops, as when the device goes out of range.
     */
    public void dropLink() throws Exception {
        radio.submit(() -> shadowOf(gatt).notifyDisconnection(bluetoothDevice.getAddress())).get();
    }

    /**
     * Reports this device to each running scan whose filters it matches, advertising its service
     * (little-endian, after the flags).
     */
    public void advertise() {
        byte[] record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6, 17, 7})
                .putLong(Constants.SERVICE_SPP_OVER_LE.getLeastSignificantBits())
                .putLong(Constants.SERVICE_SPP_OVER_LE.getMostSignificantBits())
                .array();
        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
