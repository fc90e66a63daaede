/*
 * Builds a MonitorEngine for a VariableInteraction by handing its read method, unrun, to a
 * GenericMonitorEngine as the source of values.
 */
package com.gartaria.android.device.device.impl.monitor;

import com.gartaria.android.device.device.api.monitor.MonitorEngine;
import com.gartaria.android.device.device.api.targetvariable.VariableInteraction;

public class VariableMonitor {
    /**
     * A monitor that pulls the variable's read().
     */
    public static <T> MonitorEngine<T> create(VariableInteraction<T> variable) {
        return new GenericMonitorEngine<>(variable::read);
    }
}
