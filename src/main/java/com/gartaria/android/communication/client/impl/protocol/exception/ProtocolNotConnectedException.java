/*
 * Checked exception with a fixed message; its constructor takes no arguments.
 */
package com.gartaria.android.communication.client.impl.protocol.exception;

public class ProtocolNotConnectedException extends Exception {
    public ProtocolNotConnectedException() {
        super("Protocol is not connected");
    }
}
