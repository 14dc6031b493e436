/*
 * Pairing request sending a token in place of email and password, plus four device strings.
 */
package dev.torlenor.smsgateway.services

data class PairRequest(
    val token: String,
    val device_unique: String,
    val device_model: String,
    val device_version: String,
    val device_manufacturer: String,
)
