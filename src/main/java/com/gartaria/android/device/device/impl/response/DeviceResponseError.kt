package com.gartaria.android.device.device.impl.response

/**
 * A failed status from the device, shown as its CoAP code (4.04 for 132).
 */
class DeviceResponseError(val status: Int) : Exception("Device error " + (status shr 5) + "." + String.format("%02d", status and 0x1F)) {
    companion object {
        @JvmStatic
        fun create(error: ResponseError): DeviceResponseError = create(error.response)

        @JvmStatic
        fun create(response: TapResponse<*>): DeviceResponseError = DeviceResponseError(response.status)
    }
}
