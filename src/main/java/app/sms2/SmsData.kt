package app.sms2

/**
 * An incoming SMS, its parts joined, as SmsReceiver.insertSmsMessage writes it to the inbox.
 */
data class SmsData(
    val sender: String,
    val message: String,
    val timestamp: Long,
    val subscriptionId: Int
)
