package dev.torlenor.smsgateway.services

/**
 * Data class representing the response from the app update endpoint.
 *
 * @property status The status code of the response.
 * @property message A boolean indicating success or failure.
 * @property data The update data for the app.
 */
data class UpdateResponse(
    val status: Int,
    val message: Boolean?,
    val data: UpdateData,
)
