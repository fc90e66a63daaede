/*
 * Kotlin shorthand for Helper's upper-case hexadecimal dump without separators.
 */
package com.gartaria.android.core

import com.gartaria.android.core.util.Helper

fun getHexstr(data: ByteArray): String = Helper.ByteArrayToHexString(data)
