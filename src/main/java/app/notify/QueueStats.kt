package app.notify

/**
 * Counts of a queue run shown in the expanded notification.
 */
data class QueueStats(
    val sent: Int,
    val delivered: Int,
    val pending: Int,
    val failed: Int,
    val skipped: Int
)
