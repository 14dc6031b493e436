/*
 * Immutable value of three integers and a code string, compared by value.
 */
package dev.torlenor.smsgateway.services

data class UssdRequest(
    val id: Int,
    val uid: Int,
    val sim: Int,
    val code: String
)
