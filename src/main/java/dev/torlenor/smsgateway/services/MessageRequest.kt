/*
 * One message record with integer ids, status, sim and priority, recipient and text; attachment
 * defaults to null.
 */
package dev.torlenor.smsgateway.services

data class MessageRequest(
    val id: Int,
    val uid: Int,
    val cid: Int,
    val cstatus: Int,
    val sim: Int,
    val recipient: String,
    val message: String,
    val priority: Int,
    val attachment: String? = null
)
