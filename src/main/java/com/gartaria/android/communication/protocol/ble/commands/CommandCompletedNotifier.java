/*
 * Receives a queued BLE command's outcome: BLEProtocol calls exactly one of these per completion.
 */
package com.gartaria.android.communication.protocol.ble.commands;

public interface CommandCompletedNotifier {
    void notifyResult(int status);

    void notifyError(Exception err);
}
