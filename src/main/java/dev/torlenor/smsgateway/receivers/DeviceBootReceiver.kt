/*
 * Restores gateway work after the device starts up, but only when a session hash and site URL are
 * stored. It asks Firebase for the current FCM token and hands the result to BootTokenListener. It
 * schedules SMS and USSD work according to saved toggles, and starts MessageQueueService in the
 * foreground when PermissionCheck reports every permission granted.
 */
package dev.torlenor.smsgateway.receivers

import app.notify.GatewayLogger
import app.notify.TokenSyncScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.services.MessageQueueService
import app.ui.PermissionCheck

class DeviceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Handles the standard boot action and two quick-boot actions; any other action is
            // ignored.
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                try {
                    val sharedPreferences = context.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)
                    val hash = sharedPreferences.getString("hash", null)
                    val siteUrl = sharedPreferences.getString("site_url", null)

                    if (hash != null && siteUrl != null) {
                        // Refresh FCM token on boot
                        try {
                            GatewayLogger.logLocalizedInfo("BOOT", R.string.boot_fcm_token_refresh, "Receiver")
                            // The token is fetched asynchronously, so the surrounding catch only
                            // covers errors thrown while the request is being started.
                            FirebaseMessaging.getInstance().token
                                .addOnCompleteListener(BootTokenListener(context))
                        } catch (e: Exception) {
                            GatewayLogger.logError("BOOT", "Error refreshing FCM token: ${e.message}", "Receiver", e)
                            GatewayLogger.logLocalizedWarning("BOOT", R.string.boot_fcm_token_refresh_failed, "Receiver")
                        }

                        // Both toggles default to true, so a session saved without them schedules
                        // both kinds of work.
                        if (sharedPreferences.getBoolean("sms_enabled", true)) {
                            TokenSyncScheduler.scheduleSmsWork(context)
                        }
                        if (sharedPreferences.getBoolean("ussd_enabled", true)) {
                            TokenSyncScheduler.scheduleUssdWork(context)
                        }
                        // Start the message queue service
                        if (PermissionCheck.allGranted(context)) {
                            val serviceIntent = Intent(context, MessageQueueService::class.java)
                            // Starting a foreground service obliges the service to call
                            // startForeground soon after it starts.
                            context.startForegroundService(serviceIntent)
                        }
                    }
                } catch (e: Exception) {
                    // The outer catch keeps any failure in this setup from escaping onReceive.
                    GatewayLogger.logError("BOOT", "Error during boot initialization: ${e.message}", "Receiver", e)
                }
            }
        }

    }
}
