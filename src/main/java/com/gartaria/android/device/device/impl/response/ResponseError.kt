/*
 * Thrown by TapResponse.body() for a failed status; keeps the whole response.
 */
package com.gartaria.android.device.device.impl.response

class ResponseError(val response: TapResponse<*>) : Exception("Device answered with status ${response.status}")
