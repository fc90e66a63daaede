package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

/**
 * One packet of the device's data-log FIFO, as the device stored it.
 */
class SinglePacket(
    var data: ByteArray,
) {
    override fun toString(): String {
        return "SinglePacket[ data: ${getHexstr(data)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SinglePacket

        if (!data.contentEquals(other.data)) return false

        return true
    }

    companion object
}
