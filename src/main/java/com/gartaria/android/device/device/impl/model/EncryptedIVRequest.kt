/*
 * Holds an IV alongside request bytes; equals matches two instances whose arrays hold the same
 * bytes even when they are distinct array objects, and toString renders each array through
 * getHexstr.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class EncryptedIVRequest(
    var iv: ByteArray,
    var request: ByteArray,
) {
    override fun toString(): String {
        return "EncryptedIVRequest[ iv: ${getHexstr(iv)}, request: ${getHexstr(request)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so null and subclass instances never compare equal.
        if (javaClass != other?.javaClass) return false

        other as EncryptedIVRequest

        if (!iv.contentEquals(other.iv)) return false
        if (!request.contentEquals(other.request)) return false

        return true
    }

    companion object
}
