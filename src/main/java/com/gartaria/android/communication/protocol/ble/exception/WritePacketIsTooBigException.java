/*
 * Fixed-message checked exception that onCharacteristicWrite in CharacteristicAdapterCallbacks
 * declares.
 */
package com.gartaria.android.communication.protocol.ble.exception;

public class WritePacketIsTooBigException extends Exception {
    public WritePacketIsTooBigException() {
        super("Packet is too big for the characteristic");
    }
}
