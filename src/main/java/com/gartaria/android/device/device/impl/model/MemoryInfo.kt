package com.gartaria.android.device.device.impl.model

/**
 * Where a target read or write goes: the memory address and the number of bytes.
 */
open class MemoryInfo(
    var address: Int,
    var length: Int,
) {
    override fun toString(): String {
        return "MemoryInfo[ address: $address, length: $length,  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MemoryInfo

        if (address != other.address) return false
        if (length != other.length) return false

        return true
    }

    companion object
}
