/*
 * Device default settings carried by DeviceDefaultResponse; packages may be null.
 */
package dev.torlenor.smsgateway.services

data class DeviceDefaultData(
    val name: String,
    val receive_sms: Int,
    val random_send: Int,
    val random_min: Int,
    val random_max: Int,
    val packages: String?
)
