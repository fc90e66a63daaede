package com.gartaria.android.communication.client.impl

import com.gartaria.android.communication.client.impl.model.TapRequestFrame
import com.gartaria.android.communication.client.impl.model.TapResponseFrame
import com.gartaria.android.communication.client.impl.protocol.ComProtocol

/**
 * Sends Tap request frames over a link and decodes the device's response frames.
 */
class TapClient(val protocol: ComProtocol) {
    @Throws(Exception::class)
    fun request(frame: TapRequestFrame): TapResponseFrame {
        return TapResponseFrame.decode(protocol.send(frame.encode()))
    }
}
