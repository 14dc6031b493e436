/*
 * Same fields as LoginData plus a FirebaseConfigData value that may be null.
 */
package dev.torlenor.smsgateway.services

data class PairData(
    val hash: String,
    val name: String,
    val receive_sms: Int,
    val random_send: Int,
    val random_min: Int,
    val random_max: Int,
    val firebase: FirebaseConfigData?,
)
