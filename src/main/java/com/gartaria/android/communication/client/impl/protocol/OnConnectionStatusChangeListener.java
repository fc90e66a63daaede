/*
 * Callback given the new state first, then the previous one.
 */
package com.gartaria.android.communication.client.impl.protocol;

public interface OnConnectionStatusChangeListener {
    void onConnectionStatusChange(ConnectionState newState, ConnectionState oldState);
}
