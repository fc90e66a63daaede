package com.gartaria.android.communication.protocol.ble;

import java.util.UUID;

public class Constants {
    /**
     * The LwM2M service; advertised little-endian, its bytes read 7b0e4725...167b6c in a scan
     * record (BLEScanner.IsGartaRiaBT).
     */
    public static final UUID SERVICE_SPP_OVER_LE = UUID.fromString("6c7b16c2-2a5b-8c9f-cf42-d31425470e7b");

    /**
     * The characteristic of SERVICE_SPP_OVER_LE that carries LwM2M requests and responses.
     */
    public static final UUID CHARACTERISTIC_LWM2M = UUID.fromString("6c7b16c2-2a5b-8c9f-cf42-d31425470e7c");
}
