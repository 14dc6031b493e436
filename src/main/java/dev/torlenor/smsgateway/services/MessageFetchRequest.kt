/*
 * Fetch request pairing a hash with did, where diff defaults to zero.
 */
package dev.torlenor.smsgateway.services

data class MessageFetchRequest(
    val hash: String,
    val did: String,
    val diff: Int = 0,
)
