package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.activities.PermissionSetupActivity

import kotlin.math.roundToInt

/**
 * State tracked per notification channel
 */
private data class NotificationState(
    var windowStart: Long,
    var lastCurrent: Int,
    var lastUpdate: Long
)

/**
 * Notification held back by throttling
 */
internal data class PendingNotification(
    val progress: ProgressInfo,
    val customMessage: String?,
    val timestamp: Long
)

private object NotificationRunnables {
    class DelayedUpdate(
        private val notifier: SmsNotifier
    ) : Runnable {
        override fun run() {
            // This always uses SMS, the only channel notifyThrottled schedules.
            val type = ChannelType.SMS
            // The pending entry is read when the runnable runs, not when it is posted, so several
            // throttled calls inside one window show only the newest state. If cancelNotification
            // already cleared the entry, nothing is shown.
            val pending = notifier.pendingNotifications[type] ?: return

            // showNotification records a new send time, so a throttled call arriving in the next
            // 500 ms is delayed again. The entries are cleared afterwards so the next throttled
            // call starts fresh.
            notifier.showNotification(pending.progress, pending.customMessage)
            notifier.pendingNotifications.remove(type)
            notifier.pendingRunnables.remove(type)
        }
    }
}

/**
 * Notification manager for SMS processing
 */
class SmsNotifier(
    private val service: Service,
) {

    // Track last successful notification time per channel
    private val lastSentTimes = mutableMapOf<ChannelType, Long>()

    // Per-channel progress tracking window
    private val notificationStates = mutableMapOf<ChannelType, NotificationState>()

    // Delayed notification support for throttling
    internal val pendingNotifications = mutableMapOf<ChannelType, PendingNotification>()
    /**
     * Delayed updates run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runnables are kept so removeCallbacks can unpost them; there is at most one per channel.
     */
    internal val pendingRunnables = mutableMapOf<ChannelType, Runnable>()

    /**
     * Re-creating an existing channel id updates only its name and description, so the importance
     * and light, vibration and badge settings apply only on first creation.
     */
    init {
        // Create notification channels
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // SMS Channel
        val smsChannel = NotificationChannel(
            "message_sending_channel",
            service.getString(R.string.notif_channel_sms_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = service.getString(R.string.notif_channel_sms_desc)
            // High importance allows heads-up display, while lights, vibration and badge stay off
            // so frequent progress updates remain quiet.
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
        }

        // USSD Channel
        val ussdChannel = NotificationChannel(
            "ussd_sending_channel",
            service.getString(R.string.notif_channel_ussd_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = service.getString(R.string.notif_channel_ussd_desc)
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
        }

        // Unified Processing Channel
        val unifiedChannel = NotificationChannel(
            "unified_processing_channel",
            service.getString(R.string.notif_channel_unified_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = service.getString(R.string.notif_channel_unified_desc)
            enableLights(false)
            enableVibration(false)
            setShowBadge(false)
        }

        // Ids here, in buildNotification and in cancelNotification must stay identical.
        notificationManager.createNotificationChannels(listOf(smsChannel, ussdChannel, unifiedChannel))
    }

    /**
     * Show progress notification
     * @param progress Progress information for display
     * @param customMessage Optional custom message
     */
    fun showNotification(progress: ProgressInfo, customMessage: String? = null) {
        // This always uses the SMS channel, whatever the progress.
        val channelType = ChannelType.SMS

        // State is created on the first show per channel and removed by cancelNotification.
        val state = notificationStates.getOrPut(channelType) {
            val windowStart = System.currentTimeMillis()
            NotificationState(
                windowStart = windowStart,
                lastCurrent = 0,
                lastUpdate = System.currentTimeMillis()
            )
        }
        val now = System.currentTimeMillis()
        // For example, 90000 ms since windowStart gives 1.5. On the very first call, windowStart
        // was just set, so this can be 0.0 and the state is left unchanged.
        val elapsedMinutes = (now - state.windowStart) / 60000.0
        if (elapsedMinutes > 0.0) {
            state.lastCurrent = progress.current
            state.lastUpdate = now
        }

        val notification = buildNotification(channelType, progress, customMessage)

        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 2 is the one cancelNotification uses for SMS. Posting again with the same id replaces
        // the shown notification instead of adding another.
        notificationManager.notify(2, notification)

        // Track when this notification was sent
        lastSentTimes[channelType] = System.currentTimeMillis()

        val message = "Updated SMS notification: ${progress.current}/${progress.total} (${progress.stage})"
        message.debug(tag = "SmsNotifier")
    }

    /**
     * Cancel notification for specific type and clean up its state
     * @param type Channel type to cancel
     */
    fun cancelNotification(type: ChannelType) {
        // These ids must match the ids passed to notify.
        val notificationId = when (type) {
            ChannelType.SMS -> 2
            ChannelType.USSD -> 3
            ChannelType.UNIFIED -> 4
        }

        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)

        // Clean up all state for this channel
        lastSentTimes.remove(type)
        pendingNotifications.remove(type)
        // The callback is unposted before the reference is dropped. pendingNotifications is
        // already cleared, so a run already underway returns without showing.
        pendingRunnables[type]?.let { handler.removeCallbacks(it) }
        pendingRunnables.remove(type)
        // Dropping the state restarts the progress window on the next showNotification.
        notificationStates.remove(type)

        "Cancelled ${type.name} notification and cleaned up state".debug(tag = "SmsNotifier")
    }

    /**
     * Build notification for progress display
     * @param type Channel type
     * @param progress Progress information
     * @param customMessage Optional custom message
     * @return Built notification
     */
    private fun buildNotification(
        type: ChannelType,
        progress: ProgressInfo,
        customMessage: String?
    ): Notification {
        // These ids must match the channels created in init, or the notification posts to a
        // channel that does not exist.
        val channelId = when (type) {
            ChannelType.SMS -> "message_sending_channel"
            ChannelType.USSD -> "ussd_sending_channel"
            ChannelType.UNIFIED -> "unified_processing_channel"
        }
        val typeName = when (type) {
            ChannelType.SMS -> service.getString(R.string.notif_type_sms)
            ChannelType.USSD -> service.getString(R.string.notif_type_ussd)
            ChannelType.UNIFIED -> service.getString(R.string.notif_type_unified)
        }

        val title = getNotificationTitle(progress.stage, typeName)
        val content = customMessage ?: getDefaultMessage(progress)

        // Create pending intent for when notification is tapped
        val intent = Intent(service, PermissionSetupActivity::class.java)
        // FLAG_IMMUTABLE is required when targeting Android 12 and later. The same request code
        // and intent mean every build reuses one PendingIntent that opens PermissionSetupActivity.
        val pendingIntent = android.app.PendingIntent.getActivity(
            service,
            0,
            intent,
            android.app.PendingIntent.FLAG_IMMUTABLE,
        )

        // Ongoing keeps the notification from being swiped away while work runs, and
        // only-alert-once keeps repeated updates under the same id silent.
        val builder = NotificationCompat.Builder(service, channelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification_status_small)
            .setContentIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(service.resources, R.drawable.ic_notification_status_big))
            .setColor(service.getColor(R.color.color_primary_variant))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)

        // Stages with no measurable count show an indeterminate bar, and COMPLETED always shows
        // full regardless of current and total.
        if (progress.stage in listOf(ProgressStage.PREPARING, ProgressStage.USER_INTERACTION)) {
            builder.setProgress(0, 0, true)
        } else if (progress.stage == ProgressStage.COMPLETED) {
            builder.setProgress(100, 100, false)
        } else if (progress.total > 0) {
            // For example, current 3 of total 8 gives 37.5, which rounds to 38.
            val progressPercent = (progress.current.toDouble() / progress.total * 100).roundToInt()
            builder.setProgress(100, progressPercent, false)
        } else {
            // A total of zero or below gets an indeterminate bar. This also avoids 0/0, whose NaN
            // would make roundToInt throw.
            builder.setProgress(0, 0, true)
        }

        val stats = progress.queueStats

        // Enhanced expanded content with detailed information
        val expandedContent = buildString {
            // Processing progress section
            if (progress.total > 0) {
                val progressPercent = (progress.current.toDouble() / progress.total * 100).roundToInt()
                append(service.getString(R.string.progress_details_format, progress.current, progress.total, progressPercent))
                appendLine()
            }

            // Queue statistics section
            val totalProcessed = stats.sent + stats.delivered + stats.pending + stats.failed + stats.skipped

            // The section appears if any count is nonzero, and each line only for a nonzero count.
            // Because create sets pending to 1 while current is below total, the section appears
            // mid-run even with no other counts.
            if (totalProcessed > 0) {
                appendLine(service.getString(R.string.notif_total_processed))

                if (stats.sent > 0) {
                    appendLine(service.getString(R.string.notif_sent, stats.sent))
                }
                if (stats.delivered > 0) {
                    appendLine(service.getString(R.string.notif_delivered_count, stats.delivered))
                }
                if (stats.pending > 0) {
                    appendLine(service.getString(R.string.notif_pending, stats.pending))
                }
                if (stats.failed > 0) {
                    appendLine(service.getString(R.string.notif_failed, stats.failed))
                }
                if (stats.skipped > 0) {
                    appendLine(service.getString(R.string.notif_skipped, stats.skipped))
                }
            }

            progress.lastProcessedItem?.let { lastItem ->
                appendLine(service.getString(R.string.notif_last_processed, lastItem))
            }
        }

        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(expandedContent.trim()),
        )

        // Pending is left out of both figures. For example, sent 5, delivered 2, failed 1 and
        // skipped 0 gives 7 and 1.
        val subText = service.getString(
            R.string.notification_subtext,
            stats.sent + stats.delivered,
            stats.failed + stats.skipped,
        )
        builder.setSubText(subText)

        return builder.build()
    }

    /**
     * Title for the given stage
     * @param stage Current progress stage
     * @param typeName Display name of the channel type
     * @return Notification title
     */
    private fun getNotificationTitle(stage: ProgressStage, typeName: String): String = when (stage) {
        ProgressStage.PREPARING -> service.getString(R.string.notif_title_preparing, typeName)
        ProgressStage.LOADING -> service.getString(R.string.notif_title_loading, typeName)
        ProgressStage.SENDING -> service.getString(R.string.notif_title_sending, typeName)
        ProgressStage.PROCESSING -> service.getString(R.string.notif_title_processing, typeName)
        ProgressStage.WAITING -> service.getString(R.string.notif_title_waiting, typeName)
        ProgressStage.USER_INTERACTION -> service.getString(R.string.notif_title_user_interaction, typeName)
        ProgressStage.COMPLETED -> service.getString(R.string.notif_title_completed, typeName)
    }

    /**
     * Default content text for the progress stage
     * @param progress Progress information
     * @return Notification content text
     */
    private fun getDefaultMessage(progress: ProgressInfo): String {
        val current = progress.current
        val total = progress.total
        // SENDING and PROCESSING show percent, current and total only when total is positive;
        // otherwise they fall back to a string without counts.
        return when (progress.stage) {
            ProgressStage.PREPARING -> service.getString(R.string.notif_msg_preparing)
            ProgressStage.LOADING -> service.getString(R.string.notif_msg_loading, total)
            ProgressStage.SENDING -> if (total > 0) {
                // Percent is rounded, so current 1 of total 3 gives 33.33 and shows 33.
                service.getString(R.string.notif_msg_sending_progress, (current.toDouble() / total * 100).roundToInt(), current, total)
            } else {
                service.getString(R.string.notif_msg_sending)
            }
            ProgressStage.PROCESSING -> if (total > 0) {
                service.getString(R.string.notif_msg_processing_progress, (current.toDouble() / total * 100).roundToInt(), current, total)
            } else {
                service.getString(R.string.notif_msg_processing)
            }
            ProgressStage.WAITING -> service.getString(R.string.notif_msg_waiting)
            ProgressStage.USER_INTERACTION -> service.getString(R.string.notif_msg_user_interaction)
            ProgressStage.COMPLETED -> service.getString(R.string.notif_msg_completed)
        }
    }

    companion object {

        /**
         * Convenience method to create ProgressInfo with defaults
         * @param current Current progress count
         * @param total Total progress count
         * @param stage Current progress stage
         * @param sent Count of sent items
         * @param delivered Count of delivered items
         * @param failed Count of failed items
         * @param skipped Count of skipped items
         * @param lastProcessedItem Description of last processed item
         * @return ProgressInfo instance
         */
        fun create(
            current: Int,
            total: Int,
            stage: ProgressStage,
            sent: Int = 0,
            delivered: Int = 0,
            failed: Int = 0,
            skipped: Int = 0,
            lastProcessedItem: String? = null
        ): ProgressInfo {
            // Pending is 1 while current is below total
            val stats = QueueStats(
                sent = sent,
                delivered = delivered,
                pending = if (current < total) 1 else 0,
                failed = failed,
                skipped = skipped
            )

            // processingRate, estimatedTimeRemaining and errorCount stay at their defaults.
            return ProgressInfo(
                current = current,
                total = total,
                stage = stage,
                queueStats = stats,
                lastProcessedItem = lastProcessedItem
            )
        }

        /**
         * Throttled notification with delayed updates
         * @param notifier Notifier instance
         * @param progress Progress information
         * @param customMessage Optional custom message
         */
        fun notifyThrottled(
            notifier: SmsNotifier,
            progress: ProgressInfo,
            customMessage: String? = null
        ) {
            // Only the SMS channel is throttled, matching DelayedUpdate and showNotification.
            val channelType = ChannelType.SMS
            val now = System.currentTimeMillis()
            val lastSent = notifier.lastSentTimes[channelType] ?: 0L
            // With no previous send, lastSent is 0, so the gap is huge and the first call shows
            // immediately. A negative gap, from a clock moving back, also counts as recent and
            // gives a delay above 500 ms.
            val timeSinceLast = now - lastSent

            // If we sent a notification recently (within 500ms), schedule a delayed update
            // This ensures we don't miss final notification states
            if (timeSinceLast < 500) {
                // Store this notification for later
                notifier.pendingNotifications[channelType] = PendingNotification(
                    progress = progress,
                    customMessage = customMessage,
                    timestamp = now
                )

                // Cancel any existing pending update for this channel
                notifier.pendingRunnables[channelType]?.let { notifier.handler.removeCallbacks(it) }

                // Schedule a delayed update to catch the latest state
                val delay = 500 - timeSinceLast
                // A fresh runnable is posted each time; any earlier one was removed above, so at
                // most one is queued per channel.
                val runnable = NotificationRunnables.DelayedUpdate(notifier)

                notifier.pendingRunnables[channelType] = runnable
                notifier.handler.postDelayed(runnable, delay)

                "Throttled SMS notification (${timeSinceLast}ms since last, delayed ${delay}ms)".debug(tag = "SmsNotifier")
                // This returns without showing, so the latest state waits for the delayed
                // runnable.
                return
            }

            // Otherwise, send it immediately; an update still queued from earlier is older, so it
            // is dropped rather than shown over this one.
            notifier.pendingNotifications.remove(channelType)
            notifier.pendingRunnables.remove(channelType)?.let { notifier.handler.removeCallbacks(it) }
            notifier.showNotification(progress, customMessage)
        }

        /**
         * Convenience method with most common defaults
         * @param notifier Notifier instance
         * @param current Current progress count
         * @param total Total progress count
         * @param stage Current progress stage
         * @param sent Count of sent items (optional)
         * @param delivered Count of delivered items (optional)
         * @param failed Count of failed items (optional)
         * @param skipped Count of skipped items (optional)
         */
        fun createWithDefaults(
            notifier: SmsNotifier,
            current: Int,
            total: Int,
            stage: ProgressStage,
            sent: Int = 0,
            delivered: Int = 0,
            failed: Int = 0,
            skipped: Int = 0
        ): ProgressInfo {
            // This is the same as create, with no last processed item.
            return create(
                current = current,
                total = total,
                stage = stage,
                sent = sent,
                delivered = delivered,
                failed = failed,
                skipped = skipped,
                lastProcessedItem = null
            )
        }
    }
}
