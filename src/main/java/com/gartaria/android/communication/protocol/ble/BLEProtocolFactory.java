/*
 * Describes a BLE link by its device address and creates BLEProtocol instances for it; it is also
 * Parcelable so it can be passed between Android components. Only the address is written to the
 * parcel. create resolves the device through the default Bluetooth adapter on its first call and
 * caches it. equals and hashCode take both the address and any cached device into account.
 */
package com.gartaria.android.communication.protocol.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gartaria.android.communication.client.impl.protocol.HostProtocol;
import com.gartaria.android.communication.client.impl.protocol.ProtocolFactory;
import com.gartaria.android.communication.client.impl.protocol.exception.AdapterNotAvailableException;

/**
 * BLEProtocolFactory
 */
public class BLEProtocolFactory implements Parcelable, ProtocolFactory<BLEProtocol> {
    public final String addressMac;

    public BluetoothDevice device;

    public BLEProtocolFactory(String mac) {
        // Android's BluetoothAdapter accepts only upper-case hex addresses, so the address is
        // normalised here; a null address stays null.
        this.addressMac = mac != null ? mac.toUpperCase() : mac;
    }

    @Override
    public BLEProtocol create(Context context) throws AdapterNotAvailableException {
        BluetoothAdapter bluetootAdatper = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as
        // AdapterNotAvailableException.
        if (bluetootAdatper == null) {
            throw new AdapterNotAvailableException("Bluetooth adapter is not available on this device");
        }
        // The device is looked up once and reused, so later protocols from this factory share the
        // same BluetoothDevice.
        if (device == null) {
            device = bluetootAdatper.getRemoteDevice(addressMac);
        }
        return new BLEProtocol(context, device);
    }

    @Override
    public HostProtocol getType() {
        return HostProtocol.BLE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.addressMac);
    }

    /**
     * The cached device isn't in the parcel, so an unparcelled factory looks the device up again
     * on its first create call.
     */
    protected BLEProtocolFactory(Parcel in) {
        this.addressMac = in.readString();
    }

    public static final Creator<BLEProtocolFactory> CREATOR = new Creator<BLEProtocolFactory>() {
        @Override
        public BLEProtocolFactory createFromParcel(Parcel source) {
            return new BLEProtocolFactory(source);
        }

        @Override
        public BLEProtocolFactory[] newArray(int size) {
            return new BLEProtocolFactory[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BLEProtocolFactory that = (BLEProtocolFactory) o;

        if (addressMac != null ? !addressMac.equals(that.addressMac) : that.addressMac != null)
            return false;
        // The device is part of equality, so a factory that has already run create can differ from
        // a new one with the same address.
        return this.device != null ? this.device.equals(that.device) : that.device == null;
    }

    @Override
    public int hashCode() {
        int result = addressMac != null ? addressMac.hashCode() : 0;
        result = 31 * result + (device != null ? device.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the resolved device's address when there is one; otherwise it shows the stored
        // address.
        return "BLE " + (device != null ? device.getAddress() : this.addressMac);
    }
}
