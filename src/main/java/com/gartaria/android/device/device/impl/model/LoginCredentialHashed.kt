/*
 * Carries a username with password bytes. Equality needs an identical username string and
 * identical password bytes, and toString prints the username as is and the bytes through
 * getHexstr.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class LoginCredentialHashed(
    var username: String,
    var password: ByteArray,
) {
    override fun toString(): String {
        return "LoginCredentialHashed[ username: $username, password: ${getHexstr(password)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoginCredentialHashed

        // Kotlin != on String compares by value, not by reference.
        if (username != other.username) return false
        if (!password.contentEquals(other.password)) return false

        return true
    }

    companion object
}
