package app.core

import android.content.Context
import android.content.Intent
import dev.torlenor.smsgateway.services.MessageQueueService

/**
 * Starts the queue service that sends pending messages, when SMS is enabled (default true).
 */
object SmsProcessor {
    fun processQueue(context: Context) = ensureQueueService(context)

    fun ensureQueueService(context: Context) {
        val prefs = context.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)
        if (prefs.getBoolean("sms_enabled", true)) {
            context.startForegroundService(Intent(context, MessageQueueService::class.java))
        }
    }
}
