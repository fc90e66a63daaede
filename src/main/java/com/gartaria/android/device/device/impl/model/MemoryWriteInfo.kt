/*
 * Joins a MemoryInfo with the bytes to write. Equality defers the info check to MemoryInfo's own
 * equals and compares the data array by content.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class MemoryWriteInfo(
    var info: MemoryInfo,
    var data: ByteArray,
) {
    override fun toString(): String {
        // info appears through its own toString, while data goes through getHexstr.
        return "MemoryWriteInfo[ info: ${info.toString()}, data: ${getHexstr(data)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MemoryWriteInfo

        if (info != other.info) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    companion object
}
