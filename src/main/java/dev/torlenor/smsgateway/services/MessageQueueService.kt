/*
 * Drains the outgoing message queue in the background while showing progress. onStartCommand
 * enters the foreground and launches runQueue unless a run is still active. runQueue rereads the
 * pending messages after each batch and skips those of inactive campaigns. It optionally waits a
 * random time between sends and passes each message with send to RetryingMessageSender. sendSms
 * and sendMms only hand the message to SmsManager with PendingIntents, so the outcome reaches the
 * status receivers later. The USSD queue follows, and the service then leaves the foreground and
 * stops itself.
 */
package dev.torlenor.smsgateway.services

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import app.db.OutboundMessage
import app.notify.ApiClient
import app.notify.GatewayLogger
import app.notify.ProgressStage
import app.notify.SessionManager
import app.notify.SmsNotifier
import app.notify.TokenSyncScheduler
import app.sms.RetryingMessageSender
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.mms.receivers.MmsSentReceiver
import dev.torlenor.smsgateway.sms.receivers.SmsStatusDeliveredReceiver
import dev.torlenor.smsgateway.sms.receivers.SmsStatusSentReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that sends the pending SMS and MMS, higher priority first, then the pending
 * USSD requests, and stops when the queue is empty.
 */
class MessageQueueService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it, which
     * ends any run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The current run; onStartCommand starts a new one only when this is null or finished.
     */
    private var job: Job? = null
    private lateinit var notifier: SmsNotifier

    override fun onCreate() {
        super.onCreate()
        notifier = SmsNotifier(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, "message_sending_channel")
            .setContentTitle(getString(R.string.notif_title_preparing, getString(R.string.notif_type_sms)))
            .setContentText(getString(R.string.notif_msg_preparing))
            .setSmallIcon(R.drawable.ic_notification_status_small)
            .build()
        // Called on every start before any work, so a start through startForegroundService meets
        // Android's deadline; the same id replaces the same notification.
        startForeground(2, notification)
        // One run at a time; a run reads the queue again before it stops, so a start during a run
        // is not lost.
        if (job?.isActive != true) {
            job = scope.launch { runQueue() }
        }
        // If the process is killed the service is not recreated; the next start command begins a
        // new run.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runQueue() {
        val prefs = SessionManager(this).prefs
        try {
            val database = ZenderDatabase.getInstance(this)
            val sender = RetryingMessageSender(this)
            SmsNotifier.notifyThrottled(notifier, SmsNotifier.create(0, 0, ProgressStage.PREPARING))
            var sent = 0
            var failed = 0
            var skipped = 0
            var total = 0
            while (true) {
                // The loop ends only when a read finds nothing sendable, so it relies on each
                // handled message leaving the pending list.
                val pending = database.smsMessageDao().getPendingMessages()
                // Messages of a stopped campaign stay pending until it starts again
                val batch = pending.filter {
                    // A campaign with no stored row counts as active; only a stored inactive
                    // campaign holds its messages back.
                    database.campaignDao().findByCampaignNumber(it.campaignId)?.isActive != false
                }
                // Assigned, not added: it counts only the held messages of the latest read, for
                // example 3 when the final read finds 3 held and none sendable.
                skipped = pending.size - batch.size
                if (batch.isEmpty()) break
                total += batch.size
                for (message in batch) {
                    val done = sent + failed
                    // There is no wait before the first send of a run; later sends wait only when
                    // random_send is 1.
                    if (done > 0 && prefs.getInt("random_send", 0) == 1) {
                        SmsNotifier.notifyThrottled(
                            notifier,
                            SmsNotifier.create(done, total, ProgressStage.WAITING, sent, 0, failed, skipped)
                        )
                        val min = prefs.getInt("random_min", 0)
                        // The wait is a whole number of seconds from min to max inclusive: min 5
                        // and max 10 give 5 to 10 s, and a max below min gives exactly min.
                        delay(Random.nextInt(min, maxOf(min, prefs.getInt("random_max", 0)) + 1) * 1000L)
                    }
                    SmsNotifier.notifyThrottled(
                        notifier,
                        SmsNotifier.create(done, total, ProgressStage.SENDING, sent, 0, failed, skipped, message.recipientNumber)
                    )
                    GatewayLogger.logQueueMessage { "Sending ${message.messageType} #${message.id} (${done + 1}/$total)" }
                    // send is the action given to the sender; a true result counts as sent,
                    // anything else as failed.
                    if (sender.sendWithRetry(message, 3) { send(it) }) sent++ else failed++
                }
            }
            SmsNotifier.notifyThrottled(
                notifier,
                SmsNotifier.create(total, total, ProgressStage.COMPLETED, sent, 0, failed, skipped)
            )
            if (prefs.getBoolean("ussd_enabled", true)) {
                TokenSyncScheduler.processUssdQueue(this, notifier)
            }
        } catch (e: Exception) {
            // An exception ends the run; messages still pending stay for the next start.
            GatewayLogger.logError("SMS", "Queue processing failed", "QueueService", e)
        } finally {
            // DETACH leaves the last progress notification shown after the service leaves the
            // foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    private suspend fun send(message: OutboundMessage): Boolean {
        // true only means the message was handed to the platform; an exception from sendMms, such
        // as a failed download, goes up to the sender instead.
        if (message.messageType == "MMS") sendMms(message) else sendSms(message)
        return true
    }

    /**
     * The SmsManager of the active subscription in the message's SIM slot (1-based), else the
     * default one. These factories exist on every API level from minSdk 26 on.
     */
    @Suppress("DEPRECATION")
    private fun smsManager(simSlot: Int): SmsManager {
        // simSlot is 1-based and the lookup 0-based, so slot 1 asks for index 0; no active
        // subscription there gives the default manager.
        val info = getSystemService(SubscriptionManager::class.java)
            ?.getActiveSubscriptionInfoForSimSlotIndex(simSlot - 1)
        return if (info != null) SmsManager.getSmsManagerForSubscriptionId(info.subscriptionId) else SmsManager.getDefault()
    }

    private fun broadcast(requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun sendSms(message: OutboundMessage) {
        val manager = smsManager(message.simSlot)
        val sentIntent = broadcast(message.id, Intent(this, SmsStatusSentReceiver::class.java))
        // The sent and delivered intents share the request code but target different receivers, so
        // they stay separate PendingIntents.
        val deliveredIntent = broadcast(message.id, Intent(this, SmsStatusDeliveredReceiver::class.java))
        // divideMessage splits a text longer than one SMS; each part gets the same sent and
        // delivered intent, so a three-part message yields three sent broadcasts.
        val parts = manager.divideMessage(message.messageContent)
        if (parts.size > 1) {
            manager.sendMultipartTextMessage(
                message.recipientNumber, null, parts,
                ArrayList(parts.map { sentIntent }), ArrayList(parts.map { deliveredIntent })
            )
        } else {
            manager.sendTextMessage(message.recipientNumber, null, message.messageContent, sentIntent, deliveredIntent)
        }
    }

    /**
     * Fetches the attachment (a URL, absolute or relative to the site URL), writes an M-Send.req
     * PDU of the text and the attachment into the cache, and hands it to the SmsManager as a content
     * URI of the app's FileProvider, which the phone's MMS service reads.
     */
    private suspend fun sendMms(message: OutboundMessage) {
        val response = ApiClient.createService().downloadAttachment(message.attachment ?: "")
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw IOException("Attachment download failed: HTTP ${response.code()}")
        }
        val type = body.contentType()?.toString() ?: "application/octet-stream"
        // There is one file per message id, so a retry overwrites the previous PDU.
        val file = File(cacheDir, "mms_${message.id}.pdu")
        file.writeBytes(sendRequestPdu(message.recipientNumber, message.messageContent, type, body.bytes()))
        // The user id and message id travel as extras to MmsSentReceiver.
        val sentIntent = broadcast(
            message.id,
            Intent(this, MmsSentReceiver::class.java)
                .putExtra("EXTRA_UID", message.userId)
                .putExtra("EXTRA_MID", message.id)
        )
        // The authority must match the app's FileProvider, here the package name plus
        // .fileprovider.
        smsManager(message.simSlot).sendMultimediaMessage(
            this, FileProvider.getUriForFile(this, "$packageName.fileprovider", file), null, null, sentIntent
        )
    }

    /**
     * A plain M-Send.req in the WAP binary encoding: the mandatory headers, then a multipart/mixed
     * body of a text/plain part and the attachment.
     */
    private fun sendRequestPdu(to: String, text: String, type: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        fun string(s: String) = out.write(s.toByteArray() + 0.toByte())
        // Writes 7 bits per byte, with the high bit set on all but the last: 300 becomes 0x82 then
        // 0x2C, and 0 is the single byte 0x00.
        fun uintvar(value: Int) {
            var shift = 28
            while (shift > 0 && value ushr shift == 0) shift -= 7
            while (shift > 0) {
                out.write(((value ushr shift) and 0x7F) or 0x80)
                shift -= 7
            }
            out.write(value and 0x7F)
        }
        out.write(byteArrayOf(0x8C.toByte(), 0x80.toByte())) // X-Mms-Message-Type: m-send-req
        out.write(0x98) // X-Mms-Transaction-Id
        string("T${System.currentTimeMillis()}")
        out.write(byteArrayOf(0x8D.toByte(), 0x92.toByte())) // X-Mms-MMS-Version: 1.2
        out.write(byteArrayOf(0x89.toByte(), 1, 0x81.toByte())) // From: insert-address-token
        out.write(0x97) // To
        // /TYPE=PLMN marks the recipient as a phone number.
        string("$to/TYPE=PLMN")
        out.write(byteArrayOf(0x84.toByte(), 0xA3.toByte())) // Content-Type: multipart/mixed
        val parts = listOf("text/plain" to text.toByteArray(), type to data)
        uintvar(parts.size)
        for ((partType, bytes) in parts) {
            val headers = partType.toByteArray() + 0.toByte()
            // Each part is written as header length, data length, header, then data; text/plain
            // gives a header of 11 bytes, encoded 0x0B.
            uintvar(headers.size)
            uintvar(bytes.size)
            out.write(headers)
            out.write(bytes)
        }
        return out.toByteArray()
    }
}
