/*
 * Immutable login request carrying email, password and four strings describing the device.
 */
package dev.torlenor.smsgateway.services

data class LoginRequest(
    val email: String,
    val password: String,
    val device_unique: String,
    val device_model: String,
    val device_version: String,
    val device_manufacturer: String,
)
