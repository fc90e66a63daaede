/*
 * Runnable that may throw; BLEProtocol then fails the queued command.
 */
package com.gartaria.android.communication.protocol.ble;

@FunctionalInterface
public interface BLECommandRunnable {
    void run() throws Exception;
}
