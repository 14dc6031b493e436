package app.notify

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.db.UssdEntity
import badge.BadgeUpdater
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.services.MessageQueueService
import dev.torlenor.smsgateway.services.TokenRequest
import dev.torlenor.smsgateway.services.UssdResponseRequest
import dev.torlenor.smsgateway.sms.receivers.ScheduledSmsReceiver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Hands the push token to the server and starts the background work the gateway needs after a
 * boot: the periodic SMS check and the queue service, which runs the stored USSD requests.
 */
object TokenSyncScheduler {
    private const val TAG = "SYNC"

    /** Status of a USSD reply sent to the server. */
    private const val USSD_OK = 1
    private const val USSD_FAILED = 2

    /** Sends the token with the stored session hash and device id, in the background. */
    fun schedule(context: Context, token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val hash = SessionManager(context).getSessionHash()
                val deviceId = DeviceHelper(context).deviceId
                if (hash == null || deviceId == null) {
                    GatewayLogger.logError(TAG, "Unable to process request: EM1002", "Token")
                    return@launch
                }
                val response = ApiClient.createService().updateToken(TokenRequest(hash, deviceId, token))
                if (!response.isSuccessful) {
                    GatewayLogger.logError(TAG, "Failed to send token with code: ${response.code()}", "Token")
                }
            } catch (e: Exception) {
                GatewayLogger.logError(TAG, "Unable to process request: EM1004", "Token", e)
            }
        }
    }

    /** Arms ScheduledSmsReceiver's periodic alarm unless it is armed already. */
    fun scheduleSmsWork(context: Context) {
        if (!ScheduledSmsReceiver.isAlarmScheduled(context)) {
            ScheduledSmsReceiver.scheduleNextAlarm(context)
        }
    }

    /** Starts the queue service, which runs the pending USSD requests after the SMS queue. */
    fun scheduleUssdWork(context: Context) {
        context.startForegroundService(Intent(context, MessageQueueService::class.java))
    }

    /**
     * Dials every pending USSD request, priority requests (8 and above) first, and sends each
     * reply or failure to the server; the request is then marked processed and the badge updated.
     */
    suspend fun processUssdQueue(context: Context, notifier: SmsNotifier?) = withContext<Unit>(Dispatchers.IO) {
        val dao = ZenderDatabase.getInstance(context).ussdDao()
        val items = ArrayList(dao.getPendingRequests().map { ProcessableUssd(it) })
        if (items.isEmpty()) return@withContext
        val hash = SessionManager(context).getSessionHash() ?: ""
        val deviceId = DeviceHelper(context).deviceId ?: ""
        var done = 0
        QueueProcessor().processQueue(
            "USSD",
            QueueProcessor.partitionQueues(items),
            items.size,
            onProcessItem = { item, _, _ ->
                val (ok, text) = dial(context, item.ussd)
                try {
                    ApiClient.createService().sendUssdResponse(
                        UssdResponseRequest(hash, deviceId, item.ussd.id, text, if (ok) USSD_OK else USSD_FAILED)
                    )
                } finally {
                    // A dialed code is not dialed again, even when its reply could not be sent.
                    dao.update(item.ussd.copy(isProcessed = true))
                    BadgeUpdater.update(context)
                    done++
                }
                ok
            },
            onUpdateStatus = { status ->
                notifier?.let { SmsNotifier.notifyThrottled(it, SmsNotifier.create(done, items.size, ProgressStage.PROCESSING), status) }
            }
        )
    }

    /** Dials the code on the request's SIM; gives whether it was answered, and the reply or the failure. */
    private suspend fun dial(context: Context, ussd: UssdEntity): Pair<Boolean, String> = try {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // simSlot is the 1-based SIM number; without a subscription for it the default SIM dials.
        val subscriptionId = (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
            .getActiveSubscriptionInfoForSimSlotIndex(ussd.simSlot - 1)?.subscriptionId
        val telephony = subscriptionId?.let { manager.createForSubscriptionId(it) } ?: manager
        withTimeoutOrNull(USSD_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                telephony.sendUssdRequest(ussd.ussdCode, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String, response: CharSequence) {
                        continuation.resume(true to response.toString())
                    }

                    override fun onReceiveUssdResponseFailed(telephonyManager: TelephonyManager, request: String, failureCode: Int) {
                        continuation.resume(false to context.getString(R.string.ussd_no_reply, failureCode))
                    }
                }, Handler(Looper.getMainLooper()))
            }
        } ?: (false to "Unable to process request: EM10027")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        false to (e.message ?: e.toString())
    }

    private const val USSD_TIMEOUT_MS = 60_000L
}
