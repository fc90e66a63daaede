/*
 * A request as method code, path and payload, empty by default, that TapRequestFrame.fromCommand
 * turns into a frame.
 */
package com.gartaria.android.device.device.impl.request

import com.gartaria.android.core.getHexstr

class Command(
    var method: Int,
    var path: String,
    var payload: ByteArray = ByteArray(0),
) {
    override fun toString(): String {
        return "Command[ method: $method, path: $path, payload: ${getHexstr(payload)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Command

        if (method != other.method) return false
        if (path != other.path) return false
        // Arrays are compared by content, so two commands with equal bytes are equal.
        if (!payload.contentEquals(other.payload)) return false

        return true
    }

    companion object
}
