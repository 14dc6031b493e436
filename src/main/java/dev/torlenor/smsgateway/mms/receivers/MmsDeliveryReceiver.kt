/*
 * Receives broadcasts but does nothing with any of them, including WAP_PUSH_DELIVER.
 */
package dev.torlenor.smsgateway.mms.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsDeliveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Delivery reports are not processed
        if (intent.action == "android.provider.Telephony.WAP_PUSH_DELIVER") {
        }
    }
}
