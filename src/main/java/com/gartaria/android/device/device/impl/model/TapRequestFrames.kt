/*
 * Adds TapRequestFrame.fromCommand, which builds a frame from a Command's method, path and payload
 * as they stand.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.communication.client.impl.model.TapRequestFrame
import com.gartaria.android.device.device.impl.request.Command

fun TapRequestFrame.Companion.fromCommand(command: Command): TapRequestFrame {
    return TapRequestFrame(command.method, command.path, command.payload)
}
