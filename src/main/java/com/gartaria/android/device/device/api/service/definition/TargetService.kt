package com.gartaria.android.device.device.api.service.definition

import com.gartaria.android.device.device.api.service.builder.TapCall
import com.gartaria.android.device.device.impl.model.MemoryInfo
import com.gartaria.android.device.device.impl.model.MemoryWriteInfo

/**
 * Reads and writes the memory of the target that the device drives.
 */
interface TargetService {
    fun readAddress(info: MemoryInfo): TapCall<ByteArray, MemoryInfo>

    fun writeAddress(info: MemoryWriteInfo): TapCall<Unit, MemoryWriteInfo>
}
