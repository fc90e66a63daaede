/*
 * Holds a server nonce, salt and iteration count. Both numbers default to 0u when omitted, while
 * salt must always be supplied, and equality checks all three fields.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class ScramLoginResponseBody(
    var serverNonce: UInt = 0u,
    var salt: ByteArray,
    var iterationNumber: UInt = 0u,
) {
    override fun toString(): String {
        return "ScramLoginResponseBody[ serverNonce: $serverNonce, salt: ${getHexstr(salt)}, iterationNumber: $iterationNumber,  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ScramLoginResponseBody

        if (serverNonce != other.serverNonce) return false
        // Salt is compared byte by byte, while the two UInt fields compare by value.
        if (!salt.contentEquals(other.salt)) return false
        if (iterationNumber != other.iterationNumber) return false

        return true
    }

    companion object
}
