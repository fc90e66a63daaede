/*
 * Synchronous read and write of a value of type T, plus its monitor.
 */
package com.gartaria.android.device.device.api.targetvariable;

import com.gartaria.android.device.device.api.monitor.MonitorEngine;

public interface VariableInteraction<T> {
    T read() throws Exception;

    void write(T value) throws Exception;

    MonitorEngine<T> getMonitor();
}
