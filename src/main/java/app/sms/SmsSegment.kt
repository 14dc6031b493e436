package app.sms

/**
 * A single SMS segment.
 *
 * @property sender Originator of the segment.
 * @property body Text body of this segment.
 * @property timestamp Timestamp of the segment.
 */
internal data class SmsSegment(
    val sender: String,
    val body: String,
    val timestamp: Long
)
