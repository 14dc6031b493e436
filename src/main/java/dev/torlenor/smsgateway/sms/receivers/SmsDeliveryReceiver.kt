/*
 * Accepts SMS_DELIVER_ACTION broadcasts and takes no action on them. Any other action matches no
 * branch of the when and is ignored as well.
 */
package dev.torlenor.smsgateway.sms.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsDeliveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Telephony.Sms.Intents.SMS_DELIVER_ACTION -> {
                // Nothing is done with the delivered SMS here
            }
        }
    }

}
