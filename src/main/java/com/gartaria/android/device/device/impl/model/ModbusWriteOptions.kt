/*
 * Joins ModbusOptions with a data payload. equals uses ModbusOptions' own equality for options and
 * content comparison for data, and toString nests the options' string form.
 */
package com.gartaria.android.device.device.impl.model

import com.gartaria.android.core.getHexstr

class ModbusWriteOptions(
    var options: ModbusOptions,
    var data: ByteArray,
) {
    override fun toString(): String {
        return "ModbusWriteOptions[ options: ${options.toString()}, data: ${getHexstr(data)},  ]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ModbusWriteOptions

        if (options != other.options) return false
        // The payload must match byte for byte, not merely refer to the same array.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    companion object
}
