package app.db

/**
 * Row of the `UssdRequests` table: a USSD code to dial. [id] is the server's request id.
 */
data class UssdEntity(
    @JvmField val id: Int,
    @JvmField val userId: Int,
    @JvmField val simSlot: Int,
    @JvmField val ussdCode: String,
    @JvmField val priority: Int,
    @JvmField val isProcessed: Boolean
)
