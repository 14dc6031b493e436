package dev.torlenor.smsgateway.services

/**
 * Request data class for updating a USSD response
 */
data class UssdResponseRequest(
    val hash: String,
    val did: String,
    val ussd_id: Int,
    val response: String,
    val status: Int
)
