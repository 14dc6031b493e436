package dev.torlenor.smsgateway.services

/**
 * Data class representing the body of a received message POST request.
 *
 * @property hash The unique hash obtained from the QR code scan.
 * @property did The Gateway detected ID obtained from the QR code scan.
 * @property sim The SIM card number on which the message was received.
 * @property message_id The ID of the message.
 * @property sender The sender's phone number.
 * @property message The message content.
 * @property attachment The attachment content if any.
 */
data class ReceivedRequest(
    val hash: String,
    val did: String,
    val sim: Int,
    val message_id: Long,
    val sender: String,
    val message: String,
    val attachment: String,
)
