/*
 * Request body sent with a session hash and a did value.
 */
package dev.torlenor.smsgateway.services

data class DeviceDefaultRequest(
    val hash: String,
    val did: String
)
