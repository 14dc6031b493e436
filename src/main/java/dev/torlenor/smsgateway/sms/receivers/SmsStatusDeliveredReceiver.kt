/*
 * Checks the broadcast result code it receives. RESULT_OK is ignored. Any other code is logged as
 * a warning, with the numeric code formatted into a localized message from the string resources.
 */
package dev.torlenor.smsgateway.sms.receivers

import dev.torlenor.smsgateway.R

import app.notify.GatewayLogger

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SmsStatusDeliveredReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val resultCode = resultCode

        when (resultCode) {
            Activity.RESULT_OK -> {
                // Delivered, nothing to report
            }
            else -> {
                GatewayLogger.logWarning("SMS", GatewayLogger.appContext.getString(R.string.sms_status_delivered_failed_warning, resultCode), "StatusReceiver")
            }
        }
    }

}
