package dev.torlenor.smsgateway.services

/**
 * Data class representing the request body for the Firebase token update.
 *
 * @property hash The unique hash obtained from the QR code scan.
 * @property did The Gateway detected ID obtained from the QR code scan.
 * @property token The Firebase token of the device.
 */
data class TokenRequest(
    val hash: String,
    val did: String,
    val token: String,
)
