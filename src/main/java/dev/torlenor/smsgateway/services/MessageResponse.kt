/*
 * Response holding a status code, a nullable Boolean message and a list of MessageRequest records.
 */
package dev.torlenor.smsgateway.services

data class MessageResponse(
    val status: Int,
    val message: Boolean?,
    val data: List<MessageRequest>
)
