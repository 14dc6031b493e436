package app.db

/**
 * Row of the `SmsMessages` table: an SMS or MMS waiting to be sent. [id] is the server's message
 * id ("mid" of a report) and [userId] its outbox id ("uid"); [messageType] is "SMS" or "MMS".
 */
data class OutboundMessage(
    @JvmField val id: Int,
    @JvmField val userId: Int,
    @JvmField val campaignId: Int,
    @JvmField val simSlot: Int,
    @JvmField val recipientNumber: String,
    @JvmField val messageContent: String,
    @JvmField val priority: Int,
    @JvmField val isProcessed: Boolean,
    @JvmField val messageType: String,
    @JvmField val attachment: String?
) {
    companion object {
        /** A copy of [m] marked processed. */
        @JvmStatic
        fun copyOf(m: OutboundMessage): OutboundMessage = m.copy(isProcessed = true)
    }
}
