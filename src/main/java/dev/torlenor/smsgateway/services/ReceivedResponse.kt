package dev.torlenor.smsgateway.services

/**
 * Data class representing the response from a received message POST request.
 *
 * @property status The status code of the response.
 * @property message Indicates if the message was processed successfully.
 * @property data Optional data payload related to the message.
 */
data class ReceivedResponse(
    val status: Int,
    val message: Boolean?,
    val data: Boolean?,
)
