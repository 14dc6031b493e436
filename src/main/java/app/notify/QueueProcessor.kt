package app.notify

import kotlinx.coroutines.CancellationException

/**
 * Processes queued USSD messages with priority handling.
 */
class QueueProcessor {
    
    companion object {
        /**
         * Partitions items into priority and standard queues
         * @param list The items to partition
         * @return PriorityQueues object with prioritized and standard queues
         */
        fun partitionQueues(list: ArrayList<ProcessableUssd>): PriorityQueues {
            // Within each queue, items keep list order. For example, priorities [9, 3, 8, 5] give
            // priority [9, 8] and standard [3, 5].
            val queues = PriorityQueues()
            
            list.forEach { item ->
                when {
                    // Priority queue: high priority (>= 8)
                    item.ussd.priority >= 8 -> queues.priorityQueue.add(item)
                    // Standard queue: everything else
                    else -> queues.standardQueue.add(item)
                }
            }
            
            // trace does nothing. The counts reach the UI only through logInfo, and only when
            // logging is enabled.
            GatewayLogger.trace("Sorted ${list.size} items: ${queues.priorityQueue.size} priority, ${queues.standardQueue.size} standard")
            GatewayLogger.logInfo("MSG", "Queued: ${queues.priorityQueue.size} priority, ${queues.standardQueue.size} standard items", "Processor")
            return queues
        }
    }
    
    /**
     * Processes items from a priority queue with callbacks
     * @param category Category name for logging (e.g., "USSD")
     * @param queues The PriorityQueues object containing all queues
     * @param totalCount Total number of items being processed
     * @param startIndex Index offset used for progress numbering
     * @param onProcessItem Callback to process each item, returns true if successful
     * @param onUpdateStatus Callback to update status/progress
     * @return Total number of items processed
     */
    suspend fun processQueue(
        category: String,
        queues: PriorityQueues,
        totalCount: Int,
        startIndex: Int = 0,
        onProcessItem: suspend (ProcessableUssd, Int, Int) -> Boolean,
        onUpdateStatus: (String) -> Unit
    ): Int {
        // Progress numbers continue from startIndex. With startIndex 10, three items report 11, 12
        // and 13 of totalCount.
        var currentIndex = startIndex
        var processedCount = 0
        
        // Process priority items BEFORE standard items
        var item = queues.priorityQueue.removeFirstOrNull()
            ?: queues.standardQueue.removeFirstOrNull()
        
        // The priority queue is checked again before every item, so priority items added during
        // the run go ahead of the remaining standard ones.
        while (item != null) {
            // processedCount counts every item taken, whether it succeeded, failed or threw.
            currentIndex++
            processedCount++
            
            GatewayLogger.trace("Processing $category item #${item.ussd.id} ($currentIndex/$totalCount)")
            // Update status with progress
            onUpdateStatus("Processing $category item ${currentIndex}/${totalCount}")
            
            // Add to processing queue
            queues.processingQueue.add(item)
            
            // An exception ends only this item, unless it is the cancellation of the run, which ends
            // the loop. The finally block still removes it from processingQueue.
            try {
                // Process the item
                val success = onProcessItem(item, currentIndex, totalCount)
                if (!success) {
                    GatewayLogger.logWarning("MSG", "$category item #${item.ussd.id} processing failed", "Processor")
                } else {
                    GatewayLogger.trace("$category item #${item.ussd.id} processed successfully")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                GatewayLogger.logError("MSG", "Error processing $category item #${item.ussd.id}: ${e.message}", "Processor", e)
            } finally {
                // Remove from processing queue
                queues.processingQueue.remove(item)
            }
            
            // Get next item from priority queue first, then standard queue
            item = queues.priorityQueue.removeFirstOrNull()
                ?: queues.standardQueue.removeFirstOrNull()
        }
        
        return processedCount
    }
}
