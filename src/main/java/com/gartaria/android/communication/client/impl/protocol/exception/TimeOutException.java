/*
 * Thrown by both protocols when waiting for a connection or a response runs out.
 */
package com.gartaria.android.communication.client.impl.protocol.exception;

public class TimeOutException extends Exception {
    public TimeOutException(String message) {
        super(message);
    }
}
