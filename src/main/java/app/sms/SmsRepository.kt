package app.sms

import android.content.Context
import app.db.ReceivedMessage
import app.db.ReceivedMessageDao
import app.notify.ApiClient
import app.notify.DeviceHelper
import app.notify.GatewayLogger
import app.notify.SessionManager
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.services.ReceivedRequest

/**
 * Stores incoming SMS in the ReceivedMessages table and sends them to the server. Blocking DAO
 * calls: run it off the main thread.
 */
class SmsRepository(private val context: Context) {
    val receivedMessageDao: ReceivedMessageDao = ZenderDatabase.getInstance(context).receivedMessageDao()

    /** Stores the message unsynced; returns its row id, or null when storing failed. */
    suspend fun storeMessage(sender: String, body: String, simSlot: Int, timestamp: Long): Long? = try {
        receivedMessageDao.insert(
            ReceivedMessage(0, timestamp, sender, body, simSlot, timestamp, System.currentTimeMillis(), false)
        )
    } catch (e: Exception) {
        GatewayLogger.logError("SMS", "Failed to store SMS", "Repository", e)
        null
    }

    /**
     * Posts each message to the server and marks those it took as synced. Without a session hash
     * or a device id nothing is sent (EM1009); a refused or failed post leaves the row unsynced.
     */
    suspend fun syncMessages(messages: List<ReceivedMessage>) {
        val hash = SessionManager(context).getSessionHash()
        val deviceId = DeviceHelper(context).deviceId
        if (hash == null || deviceId == null) {
            GatewayLogger.logError("SMS", "Unable to process request: EM1009", "Repository")
            return
        }
        val synced = mutableListOf<Long>()
        for (message in messages) {
            try {
                val response = ApiClient.createService().sendReceived(
                    ReceivedRequest(hash, deviceId, message.simSlot, message.id, message.senderNumber, message.messageContent, "")
                )
                if (response.isSuccessful) {
                    synced.add(message.id)
                } else {
                    GatewayLogger.logError("SMS", "Incoming SMS #${message.id} refused: HTTP ${response.code()}", "Repository")
                }
            } catch (e: Exception) {
                GatewayLogger.logError("SMS", "Unable to process request: EM1006", "Repository", e)
            }
        }
        if (synced.isNotEmpty()) {
            receivedMessageDao.markAsSynced(synced)
        }
    }
}
