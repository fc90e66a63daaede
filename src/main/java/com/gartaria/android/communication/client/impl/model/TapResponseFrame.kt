package com.gartaria.android.communication.client.impl.model

import com.gartaria.android.core.getHexstr

/**
 * A response frame: the body, then the status in two bytes, big-endian. Statuses are CoAP-style
 * codes whose top three bits give the class; class 2 is a success.
 */
class TapResponseFrame(
    var status: Int,
    var data: ByteArray,
) {
    override fun toString(): String {
        return "TapResponseFrame[ status: $status, data: ${getHexstr(data)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TapResponseFrame

        if (status != other.status) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    companion object {
        @JvmStatic
        fun decode(frame: ByteArray): TapResponseFrame {
            require(frame.size >= 2) { "Truncated response frame: ${getHexstr(frame)}" }
            val status = ((frame[frame.size - 2].toInt() and 0xFF) shl 8) or (frame[frame.size - 1].toInt() and 0xFF)
            return TapResponseFrame(status, frame.copyOfRange(0, frame.size - 2))
        }
    }
}
