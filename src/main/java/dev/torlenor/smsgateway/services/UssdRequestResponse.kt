/*
 * Immutable value of an integer status and two nullable Boolean fields.
 */
package dev.torlenor.smsgateway.services

data class UssdRequestResponse(
    val status: Int,
    val message: Boolean?,
    val data: Boolean?
)
