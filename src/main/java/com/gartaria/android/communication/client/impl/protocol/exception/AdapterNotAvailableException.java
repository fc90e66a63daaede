/*
 * Checked exception that carries only the message its thrower passes in.
 */
package com.gartaria.android.communication.client.impl.protocol.exception;

public class AdapterNotAvailableException extends Exception {
    public AdapterNotAvailableException(String message) {
        super(message);
    }
}
