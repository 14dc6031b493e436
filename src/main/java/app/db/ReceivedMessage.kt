package app.db

/**
 * Row of the `ReceivedMessages` table: an incoming SMS. An [id] of 0 lets the insert generate the
 * key through nullif in the insert SQL.
 */
data class ReceivedMessage(
    @JvmField val id: Long,
    @JvmField val messageId: Long,
    @JvmField val senderNumber: String,
    @JvmField val messageContent: String,
    @JvmField val simSlot: Int,
    @JvmField val timestamp: Long,
    @JvmField val receivedAt: Long,
    @JvmField val isSynced: Boolean
)
