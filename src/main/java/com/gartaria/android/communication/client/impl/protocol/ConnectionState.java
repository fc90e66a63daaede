/*
 * States of a link; protocols set DISCONNECTED when isUnwantedDisconnection holds.
 */
package com.gartaria.android.communication.client.impl.protocol;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
