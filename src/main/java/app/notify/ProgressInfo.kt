/*
 * Holds one immutable progress snapshot. Rate, estimated remaining time, last item and error count
 * default to zero or null when omitted.
 */
package app.notify

data class ProgressInfo(
    val current: Int,
    val total: Int,
    val stage: ProgressStage,
    val queueStats: QueueStats,
    val processingRate: Double = 0.0,
    val estimatedTimeRemaining: Long = 0,
    val lastProcessedItem: String? = null,
    val errorCount: Int = 0
)
