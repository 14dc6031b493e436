package dev.torlenor.smsgateway.services

/**
 * Data class representing the request body for reporting the status of an SMS message.
 *
 * @property hash The unique hash obtained from the QR code scan.
 * @property did The Gateway detected ID obtained from the QR code scan.
 * @property uid The unique ID of the outbox record.
 * @property mid The unique ID of the SMS message.
 * @property code The status code associated with the SMS message.
 * @property status The status of the SMS message.
 */
data class ReportRequest(
    val hash: String,
    val did: String,
    val uid: Int,
    val mid: Int,
    val code: String?,
    val status: String,
)
