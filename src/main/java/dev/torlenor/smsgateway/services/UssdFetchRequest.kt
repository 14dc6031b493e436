/*
 * Immutable value holding two strings, hash and did, compared by value.
 */
package dev.torlenor.smsgateway.services

data class UssdFetchRequest(
    val hash: String,
    val did: String
)
