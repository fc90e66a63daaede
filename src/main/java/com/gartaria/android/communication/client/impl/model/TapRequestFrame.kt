/*
 * Serializes a request as one method byte, one path-length byte, the ASCII path and the body;
 * equality compares method, path and body by content.
 */
package com.gartaria.android.communication.client.impl.model

import com.gartaria.android.core.getHexstr

/**
 * A request frame: the method, the length of the path, the ASCII path
 * (`/object/instance/resource`), then the body.
 */
class TapRequestFrame(
    var method: Int,
    var path: String,
    var body: ByteArray = ByteArray(0),
) {
    fun encode(): ByteArray {
        val pathBytes = path.toByteArray(Charsets.US_ASCII)
        // The length takes one byte, so paths over 255 bytes are rejected; "/3/0/1" gives 6, and a
        // GET frame then starts with bytes 1, 6.
        require(pathBytes.size <= 0xFF) { "Path too long: $path" }
        // toByte keeps only the low 8 bits of method.
        return byteArrayOf(method.toByte(), pathBytes.size.toByte()) + pathBytes + body
    }

    override fun toString(): String {
        return "TapRequestFrame[ method: $method, path: $path, body: ${getHexstr(body)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TapRequestFrame

        if (method != other.method) return false
        if (path != other.path) return false
        if (!body.contentEquals(other.body)) return false

        return true
    }

    companion object {
        const val GET = 1
        const val POST = 2
        const val PUT = 3
        const val DELETE = 4
    }
}
