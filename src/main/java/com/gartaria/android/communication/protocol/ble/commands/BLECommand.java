package com.gartaria.android.communication.protocol.ble.commands;

import com.gartaria.android.communication.protocol.ble.BLECommandRunnable;

/**
 * One GATT operation of the protocol's queue and the notifier of its outcome.
 */
public class BLECommand {
    public final BLECommandRunnable runnable;
    public final CommandCompletedNotifier notifier;

    public BLECommand(BLECommandRunnable runnable, CommandCompletedNotifier notifier) {
        this.runnable = runnable;
        this.notifier = notifier;
    }
}
