/*
 * Immutable value pairing a status and nullable flag with UssdRequest items.
 */
package dev.torlenor.smsgateway.services

data class UssdResponse(
    val status: Int,
    val message: Boolean?,
    val data: List<UssdRequest>
)
