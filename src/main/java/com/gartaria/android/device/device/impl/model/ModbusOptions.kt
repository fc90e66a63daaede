/*
 * Mutable Modbus addressing of one request: slave id, first register and register count.
 */
package com.gartaria.android.device.device.impl.model

class ModbusOptions(
    var slaveId: Int,
    var register: Int,
    var count: Int,
) {
    override fun toString(): String {
        return "ModbusOptions[ slaveId: $slaveId, register: $register, count: $count,  ]"
    }

    /**
     * Requires the same runtime class, so a subclass never equals a plain instance with equal
     * fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ModbusOptions

        if (slaveId != other.slaveId) return false
        if (register != other.register) return false
        if (count != other.count) return false

        return true
    }

    companion object
}
