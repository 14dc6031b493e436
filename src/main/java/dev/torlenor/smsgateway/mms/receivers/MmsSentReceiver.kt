/*
 * Handles the broadcast that reports an MMS send result. It reads the uid and mid extras and
 * branches on the broadcast's result code. It logs the outcome and records it through
 * MathUtils.updateMessageStatus with a success flag and a status label.
 */
package dev.torlenor.smsgateway.mms.receivers

import android.app.Activity
import app.notify.GatewayLogger
import app.util.MathUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.torlenor.smsgateway.R

class MmsSentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0, so status updates then target uid or mid 0.
        val uid = intent.getIntExtra("EXTRA_UID", 0)
        val mid = intent.getIntExtra("EXTRA_MID", 0)

        // Only RESULT_OK counts as success; every other code, including ones specific to the send,
        // is logged with its number and marked failed.
        if (resultCode == Activity.RESULT_OK) {
            val message = GatewayLogger.appContext.getString(R.string.mms_sent_success, uid, mid)

            // Log successful MMS send
            GatewayLogger.logInfo("MMS", message, "MmsSentReceiver")

            // Mark the message as sent
            MathUtils.updateMessageStatus(context, uid, mid, true, "MMS_SENT")
        } else {
            // Log specific MMS failure code
            val errorMessage = "MMS send failed with code: $resultCode (uid=$uid, mid=$mid)"
            GatewayLogger.logError("MMS", errorMessage, "MmsSentReceiver", null)

            // Mark the message as failed
            MathUtils.updateMessageStatus(context, uid, mid, false, "MMS_FAILED")
        }
    }
}
