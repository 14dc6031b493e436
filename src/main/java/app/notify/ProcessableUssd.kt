package app.notify

import app.db.UssdEntity

/**
 * Data class for processable USSD item.
 * 
 * @property ussd The USSD entity to process
 */
data class ProcessableUssd(
    val ussd: UssdEntity
)
