package dev.torlenor.smsgateway.services

/**
 * Data class representing the response from the Firebase token update.
 *
 * @property status The status code of the response.
 * @property message The message from the server.
 * @property data The data from the server.
 */
data class TokenResponse(
    val status: Int,
    val message: Boolean?,
    val data: Boolean?,
)
