package com.gartaria.android.core.kotlin

/**
 * Kotlin's unsigned types for Java callers, which see them boxed.
 */
object KtType {
    @JvmStatic
    @JvmName("toInt")
    fun toInt(value: UInt?): Int = value!!.toInt()
}
