/*
 * Thrown by assertCodeRetEquals; Java reads the received status as field codeRet.
 */
package com.gartaria.android.device.device.impl.response

class UnexpectedCodeRetException(@JvmField val codeRet: Int, expected: Int) : Exception("Unexpected status $codeRet (expected $expected)")
