package dev.torlenor.smsgateway.sms.receivers

import app.core.SmsProcessor

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver woken periodically by AlarmManager to keep the queue service
 * running and to schedule the next check.
 */
class ScheduledSmsReceiver : BroadcastReceiver() {

    companion object {
        @JvmStatic
        fun isAlarmScheduled(context: Context): Boolean {
            val intent = Intent(context, ScheduledSmsReceiver::class.java).apply {
                action = "dev.torlenor.smsgateway.PERIODIC_MESSAGE"
            }
            // FLAG_NO_CREATE returns null instead of creating one, so this only probes. Action and
            // request code 2001 must match scheduleNextAlarm or nothing matches.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                2001,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            return pendingIntent != null
        }

        @JvmStatic
        fun scheduleNextAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

            val intent = Intent(context, ScheduledSmsReceiver::class.java).apply {
                action = "dev.torlenor.smsgateway.PERIODIC_MESSAGE"
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                2001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Drops any alarm already set with this PendingIntent before arming again.
            alarmManager.cancel(pendingIntent)

            // Next check in one minute
            val triggerTime = System.currentTimeMillis() + 60000L

            // If setExactAndAllowWhileIdle throws, setExact is tried. An exception from setExact
            // reaches the caller.
            try {
                // Try exact alarm that also fires while idle first
                alarmManager.setExactAndAllowWhileIdle(
                    android.app.AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            } catch (e: Exception) {
                // Fall back to a plain exact alarm
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "dev.torlenor.smsgateway.PERIODIC_MESSAGE") {
            // Check if SMS is enabled
            val sp = context.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)
            // A missing key counts as enabled.
            val smsEnabled = sp.getBoolean("sms_enabled", true)

            // Both branches reschedule, so the one-minute loop keeps running while SMS is
            // disabled. The queue service starts again on the first tick after it is re-enabled.
            if (smsEnabled) {
                // Ensure the queue service is running
                SmsProcessor.ensureQueueService(context)
                // Schedule the next check
                scheduleNextAlarm(context)
            } else {
                // SMS not enabled, but still schedule next alarm
                scheduleNextAlarm(context)
            }
        }
    }
}
