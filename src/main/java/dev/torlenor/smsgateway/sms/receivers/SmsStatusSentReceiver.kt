/*
 * Checks the broadcast result code it receives. RESULT_OK is ignored. Every other code is logged
 * as a warning containing that numeric code.
 */
package dev.torlenor.smsgateway.sms.receivers

import dev.torlenor.smsgateway.R

import app.notify.GatewayLogger

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SmsStatusSentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This local copy shadows the BroadcastReceiver resultCode property. It is read once and
        // used for both the check and the message.
        val resultCode = resultCode

        when (resultCode) {
            Activity.RESULT_OK -> {
                // Sent, nothing to report
            }
            else -> {
                GatewayLogger.logWarning(
                    "SMS",
                    GatewayLogger.appContext.getString(R.string.sms_status_sent_failed_warning, resultCode),
                    "StatusReceiver"
                )
            }
        }

    }

}
