package dev.torlenor.smsgateway.services

import android.content.Intent
import app.db.Campaign
import app.db.OutboundMessage
import app.db.UssdEntity
import app.notify.ApiClient
import app.notify.DeviceHelper
import app.notify.GatewayLogger
import app.notify.SessionManager
import app.notify.TokenSyncScheduler
import app.core.SmsProcessor
import app.common.ErrorLog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.activities.GatewayActivity
import dev.torlenor.smsgateway.activities.PermissionSetupActivity
import dev.torlenor.smsgateway.databases.ZenderDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import badge.BadgeUpdater

/**
 * Handles FCM data messages by their "action" key. Each branch does its database or network work
 * in a new coroutine on the IO dispatcher and returns without waiting for it, so several pushes
 * can be processed at the same time.
 */
class FirebaseService : FirebaseMessagingService() {
    private lateinit var deviceHelper: DeviceHelper
    private lateinit var sessionManager: SessionManager
    private lateinit var database: ZenderDatabase

    /**
     * The Service lifecycle runs onCreate before any onMessageReceived or onNewToken call, so the
     * lateinit fields are always set by the time a handler reads them.
     */
    override fun onCreate() {
        super.onCreate()
        deviceHelper = DeviceHelper(this)
        sessionManager = SessionManager(this)
        database = ZenderDatabase.getInstance(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The action checks are independent ifs rather than a when. A payload carries one "action"
        // value, so at most one branch matches it.
        if (remoteMessage.data["action"] == "message_request") {
            GatewayLogger.logInfo(
                TAG,
                GatewayLogger.appContext.getString(R.string.fcm_message_request_received),
                "Firebase"
            )
            fetchAndStoreMessages()
        }

        // Handle message delete action
        if (remoteMessage.data["action"] == "message_delete") {
            val messageIdStr = remoteMessage.data["message_id"]
            // A missing or non-numeric message_id gives null. That case goes to the error branch
            // and nothing is deleted.
            val messageId = messageIdStr?.toIntOrNull()
            if (messageId != null) {
                // This catch covers only the log call and the launch. The delete runs later inside
                // the coroutine, outside this try.
                try {
                    GatewayLogger.logInfo(
                        TAG,
                        GatewayLogger.appContext.getString(R.string.fcm_log_message_delete_received, messageId),
                        "Firebase"
                    )
                    CoroutineScope(Dispatchers.IO).launch {
                        database.smsMessageDao().deleteById(messageId)
                        GatewayLogger.logInfo(
                            TAG,
                            GatewayLogger.appContext.getString(R.string.fcm_log_message_deleted, messageId),
                            "Firebase"
                        )
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(
                        "Error deleting message: ",
                        e.message,
                        TAG,
                        "Firebase",
                        e
                    )
                }
            } else {
                GatewayLogger.logError(TAG, "Invalid message_id received in message_delete action", "Firebase")
            }
        }

        if (remoteMessage.data["action"] == "device_update") {
            val name = remoteMessage.data["name"]
            val packagesStr = remoteMessage.data["packages"]
            // A missing or non-numeric flag or bound is saved as 0.
            val receiveSms = remoteMessage.data["receive_sms"]?.toIntOrNull() ?: 0
            val randomSend = remoteMessage.data["random_send"]?.toIntOrNull() ?: 0
            val randomMin = remoteMessage.data["random_min"]?.toIntOrNull() ?: 0
            val randomMax = remoteMessage.data["random_max"]?.toIntOrNull() ?: 0

            // Without a stored session, an empty hash is saved along with the settings.
            val currentSession = sessionManager.getSessionHash() ?: ""
            // An absent "name" keeps the stored device_name. If none is stored either, the name
            // becomes an empty string.
            val currentName = name ?: sessionManager.prefs.getString("device_name", null) ?: ""

            sessionManager.saveDeviceSettings(
                currentSession,
                currentName,
                receiveSms,
                randomSend,
                randomMin,
                randomMax
            )

            // Refresh the gateway screen's toolbar title
            try {
                // The toolbar refresh is posted to the main looper because it changes the UI. It
                // runs only if a GatewayActivity instance exists when the 150 ms delay ends;
                // otherwise nothing happens. The try covers the post, not the refresh itself.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    GatewayActivity.instance?.updateToolbarTitle()
                }, 150)
            } catch (e: Exception) {
                ErrorLog.logException("Error updating toolbar title: ", e.message, TAG, "Firebase", e)
            }

            GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_device_update_received, "Firebase")
        }

        if (remoteMessage.data["action"] == "device_delete") {
            GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_device_delete_received, "Firebase")
            try {
                // Wipes local data in this order: messages, USSD requests, campaigns, then all
                // preferences. Only after that does it open the permission setup screen.
                CoroutineScope(Dispatchers.IO).launch {
                    database.smsMessageDao().deleteAll()
                    database.ussdDao().deleteAll()
                    database.campaignDao().deleteAll()
                    sessionManager.prefs.edit().clear().apply()
                    val intent = Intent(this@FirebaseService, PermissionSetupActivity::class.java)
                    // NEW_TASK is needed because this Service is not an Activity context.
                    // CLEAR_TASK removes the screens already open, so the user cannot navigate
                    // back into the gateway.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("logout", true)
                    this@FirebaseService.startActivity(intent)
                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_logout_success, "Firebase")
                }
            } catch (e: Exception) {
                ErrorLog.logException(
                    "Error during device deletion: ",
                    e.message,
                    TAG,
                    "Firebase",
                    e
                )
            }
        }

        if (remoteMessage.data["action"] == "campaign_request") {
            val idStr = remoteMessage.data["campaign_id"]
            val id = idStr?.toIntOrNull()
            // Only the exact value "start" means true. Any other value, or a missing one, is
            // treated as a stop, so the status passed on is never null.
            val status = remoteMessage.data["campaign_status"] == "start"
            handleCampaignRequest(id, status)
            GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_campaign_request_received, "Firebase", remoteMessage.data["campaign_id"] ?: "")
            // The queue is processed only on a start. A stop just records the new status.
            if (status) {
                SmsProcessor.processQueue(this)
            }
        }

        // Handle campaign delete action
        if (remoteMessage.data["action"] == "campaign_delete") {
            GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_campaign_delete_received, "Firebase")
            val campaignIdStr = remoteMessage.data["campaign_id"]
            val campaignId = campaignIdStr?.toIntOrNull()
            if (campaignId != null) {
                try {
                    // The id is logged before the launch, so this line appears even if the delete
                    // later fails.
                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_attempting_campaign_delete, "Firebase", campaignId)
                    CoroutineScope(Dispatchers.IO).launch {
                        // Messages are deleted by campaign id first, and the count of deleted rows
                        // goes into the log. The campaign row is then looked up by campaignNumber
                        // and deleted if present; a campaign with no row still has its messages
                        // removed.
                        val deletedRows = database.smsMessageDao().deleteByCampaignId(campaignId)
                        database.campaignDao().findByCampaignNumber(campaignId)?.let {
                            database.campaignDao().delete(it)
                        }
                        GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_campaign_deleted, "Firebase", campaignId, deletedRows)
                    }
                } catch (e: Exception) {
                    GatewayLogger.logError(TAG, "Error deleting campaign and messages: ${e.message}", "Firebase", e)
                    ErrorLog.logException(
                        "Error deleting campaign: ",
                        e.message,
                        TAG,
                        "Firebase",
                        null
                    )
                }
            } else {
                GatewayLogger.logError(TAG, "Invalid campaign_id received in campaign_delete action", "Firebase")
            }
        }

        if (remoteMessage.data["action"] == "ussd_request") {
            GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_ussd_request_received, "Firebase")
            fetchAndStoreUssdRequests()
        }

        // Handle USSD delete action
        if (remoteMessage.data["action"] == "ussd_delete") {
            val ussdIdStr = remoteMessage.data["ussd_id"]
            val ussdId = ussdIdStr?.toIntOrNull()
            if (ussdId != null) {
                try {
                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_ussd_delete_received, "Firebase", ussdId)
                    CoroutineScope(Dispatchers.IO).launch {
                        database.ussdDao().deleteById(ussdId)
                        GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_ussd_deleted, "Firebase", ussdId)
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(
                        "Error deleting USSD: ",
                        e.message,
                        TAG,
                        "Firebase",
                        e
                    )
                }
            } else {
                GatewayLogger.logError(TAG, "Invalid ussd_id received in ussd_delete action", "Firebase")
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendTokenToServer(token)
    }

    /**
     * The token is not sent from here. It is handed to TokenSyncScheduler only when both a session
     * hash and a device id exist. Otherwise it is dropped and EM1002 is logged.
     */
    private fun sendTokenToServer(token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionHash = sessionManager.getSessionHash()
                val deviceId = deviceHelper.deviceId

                if (sessionHash != null && deviceId != null) {
                    TokenSyncScheduler.schedule(this@FirebaseService, token)
                } else {
                    GatewayLogger.logError(TAG, "Unable to process request: EM1002", "Firebase")
                }
            } catch (e: Exception) {
                GatewayLogger.logError(TAG, "Unable to process request: EM1004", "Firebase", e)
            }
        }
    }

    /**
     * Keeps one campaign row per campaignNumber, which holds the id sent in the push. The first
     * request inserts a row, and later requests copy it with the new status and keep its other
     * fields. A null id or status only logs EM1005.
     */
    private fun handleCampaignRequest(campaignId: Int?, status: Boolean?) {
        if (campaignId != null && status != null) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val campaignDao = database.campaignDao()
                    val existingCampaign = campaignDao.findByCampaignNumber(campaignId)
                    
                    if (existingCampaign == null) {
                        // Create new campaign record
                        val newCampaign = Campaign(
                            0,
                            campaignId,
                            status
                        )
                        campaignDao.insert(newCampaign)
                    } else {
                        // Update existing campaign record
                        val updatedCampaign = Campaign(existingCampaign.id, existingCampaign.campaignId, status)
                        campaignDao.update(updatedCampaign)
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(
                        "Error handling campaign request: ",
                        e.message,
                        TAG,
                        "Firebase",
                        e
                    )
                    GatewayLogger.logError(TAG, "Unable to process request: EM1008", "Firebase")
                }
            }
        } else {
            GatewayLogger.logError(TAG, "Missing campaign ID or status - ID: $campaignId, Status: $status", "Firebase")
            GatewayLogger.logError(TAG, "Unable to process request: EM1005", "Firebase")
        }
    }

    private fun fetchAndStoreMessages() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionHash = sessionManager.getSessionHash()
                val deviceId = deviceHelper.deviceId

                // Fetching needs both the session hash and the device id. Without either, the
                // fetch stops here with EM1009.
                if (sessionHash == null || deviceId == null) {
                    GatewayLogger.logError(TAG, "Missing hash or device ID for message fetch", "Firebase")
                    GatewayLogger.logError(TAG, "Unable to process request: EM1009", "Firebase")
                    return@launch
                }

                val pendingCount = database.smsMessageDao().getPendingMessageCount()
                // The local pending queue is capped at 200. For example, with 150 pending the
                // server is asked for at most 50. At 200 or more pending, the limit is 0 or
                // negative: the log line is skipped, but the request is still sent with that
                // value.
                val actualLimit = 200 - pendingCount
                if (actualLimit > 0) GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_queue_limit_calculation, "Firebase", actualLimit, 200)
                val apiService = ApiClient.createService()
                val response = apiService.getMessages(
                    MessageFetchRequest(
                        hash = sessionHash,
                        did = deviceId,
                        diff = actualLimit
                    )
                )

                if (response.isSuccessful) {
                    response.body()?.let { messageResponse ->
                        GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_fetched_messages, "Firebase", messageResponse.data.size)

                        var newCount = 0
                        var duplicateCount = 0

                        // Each message has its own try, so one failed insert logs EM1010 and the
                        // remaining messages are still stored.
                        messageResponse.data.forEach { message ->
                            try {
                                val dao = database.smsMessageDao()
                                // Duplicates are detected by the server-side message id. A
                                // repeated message_request push therefore skips messages already
                                // stored and does not queue them twice.
                                val exists = dao.messageExists(message.id)
                                if (exists) {
                                    // Skip duplicate
                                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_log_duplicate_msg_skipped, "Firebase", message.id)
                                    duplicateCount++
                                } else {
                                    // Determine type based on attachment
                                    val msgType = if (!message.attachment.isNullOrBlank()) "MMS" else "SMS"
                                    // Every new message starts with isProcessed false so that the
                                    // queue picks it up.
                                    val entity = OutboundMessage(
                                        id = message.id,
                                        userId = message.uid,
                                        campaignId = message.cid,
                                        simSlot = message.sim,
                                        recipientNumber = message.recipient,
                                        messageContent = message.message,
                                        priority = message.priority,
                                        isProcessed = false,
                                        messageType = msgType,
                                        attachment = message.attachment
                                    )
                                    dao.insert(entity)
                                    newCount++
                                }
                            } catch (e: Exception) {
                                GatewayLogger.logError(
                                    TAG,
                                    "Error storing message ${message.id}: ${e.message}",
                                    "Firebase",
                                    e
                                )
                                GatewayLogger.logError(TAG, "Unable to process request: EM1010", "Firebase")
                            }
                        }

                        // Process the message queue to start sending
                        SmsProcessor.processQueue(this@FirebaseService)
                    } ?: run {
                        GatewayLogger.logError(TAG, "Response body is null", "Firebase")
                    }
                } else {
                    // A non-2xx response logs the HTTP code and EM1011. Nothing is stored and the
                    // queue is not started.
                    GatewayLogger.logError(
                        TAG,
                        "Failed to fetch messages with code: ${response.code()}",
                        "Firebase"
                    )
                    GatewayLogger.logError(TAG, "Unable to process request: EM1011", "Firebase")
                }
            } catch (e: Exception) {
                ErrorLog.logException(
                    "Error fetching messages: ",
                    e.message,
                    TAG,
                    "Firebase",
                    e
                )
                GatewayLogger.logError(TAG, "Unable to process request: EM1012", "Firebase")
            }
        }
    }

    private fun fetchAndStoreUssdRequests() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionHash = sessionManager.getSessionHash()
                val deviceId = deviceHelper.deviceId

                // USSD fetching has the same precondition as message fetching: it needs both the
                // hash and the device id.
                if (sessionHash == null || deviceId == null) {
                    GatewayLogger.logError(TAG, "Missing hash or device ID for USSD fetch", "Firebase")
                    GatewayLogger.logError(TAG, "Unable to process request: EM1013", "Firebase")
                    return@launch
                }

                val apiService = ApiClient.createService()
                val response = apiService.getUssdRequests(
                    UssdFetchRequest(
                        hash = sessionHash,
                        did = deviceId
                    )
                )

                if (response.isSuccessful) {
                    response.body()?.let { ussdResponse ->
                        GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_ussd_fetched, "Firebase", ussdResponse.data.size)

                        var newCount = 0
                        var duplicateCount = 0

                        // USSD requests are deduplicated by server id. A failure storing one
                        // request logs EM1014 and does not stop the others.
                        ussdResponse.data.forEach { ussd ->
                            try {
                                val dao = database.ussdDao()
                                val exists = dao.exists(ussd.id)

                                if (exists) {
                                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_ussd_skipped, "Firebase", ussd.id)
                                    duplicateCount++
                                } else {
                                    val entity = UssdEntity(
                                        id = ussd.id,
                                        userId = ussd.uid,
                                        simSlot = ussd.sim,
                                        ussdCode = ussd.code,
                                        priority = 5,
                                        isProcessed = false
                                    )
                                    dao.insert(entity)
                                    GatewayLogger.logLocalizedInfo(TAG, R.string.fcm_ussd_stored, "Firebase", ussd.id)
                                    newCount++
                                }
                            } catch (e: Exception) {
                                GatewayLogger.logError(
                                    TAG,
                                    "Error storing USSD ${ussd.id}: ${e.message}",
                                    "Firebase",
                                    e
                                )
                                GatewayLogger.logError(TAG, "Unable to process request: EM1014", "Firebase")
                            }
                        }

                        // Update badge if any USSD requests were stored
                        if (newCount > 0) {
                            BadgeUpdater.update(this@FirebaseService)
                        }
                    } ?: run {
                        GatewayLogger.logError(TAG, "USSD response body is null", "Firebase")
                    }
                } else {
                    GatewayLogger.logError(
                        TAG,
                        "Failed to fetch USSD requests with code: ${response.code()}",
                        "Firebase"
                    )
                    GatewayLogger.logError(TAG, "Unable to process request: EM1015", "Firebase")
                }
            } catch (e: Exception) {
                ErrorLog.logException(
                    "Error fetching USSD requests: ",
                    e.message,
                    TAG,
                    "Firebase",
                    e
                )
                GatewayLogger.logError(TAG, "Unable to process request: EM1016", "Firebase")
            }
        }
    }

    companion object {
        private const val TAG = "FCM"
    }
}
