package dev.torlenor.smsgateway.services

/**
 * Data class representing the response from the SMS report endpoint.
 *
 * @property status The status code of the response.
 * @property message A boolean indicating the success or failure of the message.
 * @property data An optional boolean providing additional information.
 */
data class ReportResponse(
    val status: Int,
    val message: Boolean?,
    val data: Boolean?,
)
