/*
 * Immutable login result holding a hash, a name and four integer settings.
 */
package dev.torlenor.smsgateway.services

data class LoginData(
    val hash: String,
    val name: String,
    val receive_sms: Int,
    val random_send: Int,
    val random_min: Int,
    val random_max: Int,
)
