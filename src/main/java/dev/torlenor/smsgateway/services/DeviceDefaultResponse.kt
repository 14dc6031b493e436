/*
 * Device-defaults reply; unlike ApiResponse, message here is a nullable Boolean.
 */
package dev.torlenor.smsgateway.services

data class DeviceDefaultResponse(
    val status: Int,
    val message: Boolean?,
    val data: DeviceDefaultData
)
