package app.notify

/**
 * Data class for priority queue structure.
 * 
 * @property priorityQueue Queue for priority USSDs (priority >= 8)
 * @property standardQueue Queue for standard priority USSDs (priority < 8)
 * @property processingQueue Queue tracking items currently being processed
 */
data class PriorityQueues(
    val priorityQueue: MutableList<ProcessableUssd> = mutableListOf(),
    val standardQueue: MutableList<ProcessableUssd> = mutableListOf(),
    val processingQueue: MutableList<ProcessableUssd> = mutableListOf()
)
