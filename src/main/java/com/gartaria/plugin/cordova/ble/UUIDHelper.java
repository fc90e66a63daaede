package com.gartaria.plugin.cordova.ble;

import com.gartaria.android.communication.protocol.ble.scanner.BLEScanner;

import java.util.UUID;

public class UUIDHelper {
    /**
     * A full UUID, or a 16- or 32-bit assigned number in hex ("180D", "0000180D") on the Bluetooth
     * base UUID.
     */
    public static UUID uuidFromString(String uuid) {
        if (uuid.length() <= 8) {
            return BLEScanner.convertUUIDFromInteger((int) Long.parseLong(uuid, 16));
        }
        return UUID.fromString(uuid);
    }
}
