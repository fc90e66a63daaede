/*
 * Holds an IV alongside response bytes, mirroring the request model. Two instances are equal when
 * both arrays hold the same bytes, and toString renders each array through getHexstr.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class EncryptedIVResponse(
    var iv: ByteArray,
    var response: ByteArray,
) {
    override fun toString(): String {
        return "EncryptedIVResponse[ iv: ${getHexstr(iv)}, response: ${getHexstr(response)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncryptedIVResponse

        // Array == would compare references, so contentEquals is used to compare element by
        // element.
        if (!iv.contentEquals(other.iv)) return false
        if (!response.contentEquals(other.response)) return false

        return true
    }

    companion object
}
