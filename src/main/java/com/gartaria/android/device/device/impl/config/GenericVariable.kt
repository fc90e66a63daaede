package com.gartaria.android.device.device.impl.config

import com.gartaria.android.device.device.impl.model.MemoryInfo

/**
 * A variable of the target, held at an address of its memory.
 */
class GenericVariable(address: Int, length: Int) : MemoryInfo(address, length)
