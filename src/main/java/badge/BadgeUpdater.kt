package badge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.databases.ZenderDatabase

/**
 * Shows the number of USSD requests waiting as the app's badge: a quiet notification on a channel
 * that shows badges, carrying the count. With nothing waiting the notification is removed.
 * It reads the database, so it is called off the main thread.
 */
object BadgeUpdater {
    private const val CHANNEL_ID = "ussd_badge_channel"
    private const val NOTIFICATION_ID = 5

    fun update(context: Context) {
        val count = ZenderDatabase.getInstance(context).ussdDao().getPendingCount()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (count == 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.badge_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(true)
        manager.createNotificationChannel(channel)
        val text = context.getString(R.string.badge_pending_ussd, count)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_status_small)
            .setContentTitle(text)
            .setNumber(count)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
