/*
 * Handles incoming SMS broadcasts in three steps. onReceive first checks two preferences.
 * processIncomingSms then pulls the raw PDUs, the format and the subscription id out of the
 * intent. It hands them, together with this receiver, to an SmsPduProcessor that runs as a
 * coroutine on an IO scope. resolveSimSlot and insertSmsMessage are public methods on the receiver
 * instance that the processor is given; insertSmsMessage writes a message into the system SMS
 * provider. Failures at each step are logged through GatewayLogger instead of being thrown.
 */
package dev.torlenor.smsgateway.sms.receivers

import dev.torlenor.smsgateway.R

import app.notify.GatewayLogger
import app.sms2.SmsData
import app.sms2.SmsPduProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

class SmsReceiver : BroadcastReceiver() {

    /**
     * The scope belongs to this receiver instance. Dispatchers.IO keeps PDU work off the main
     * thread, where onReceive runs.
     */
    val scope = CoroutineScope(Dispatchers.IO + Job())

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val sp = context.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)
            val smsEnabled = sp.getBoolean("sms_enabled", true)
            // receive_sms defaults to 0 when unset. Only the value 2 stops processing; every other
            // value lets messages through.
            val receiveSmsSettings = sp.getInt("receive_sms", 0)

            // Skip if SMS disabled or receiving disabled
            if (!smsEnabled || receiveSmsSettings == 2) {
                return
            }

            // Only SMS_RECEIVED_ACTION is handled. Every other action falls through without any
            // work.
            when (intent.action) {
                Telephony.Sms.Intents.SMS_RECEIVED_ACTION -> {
                    processIncomingSms(context, intent)
                }
            }


        } catch (e: Exception) {
            // Exceptions from the preference reads or from processing are logged here instead of
            // propagating out of onReceive.
            GatewayLogger.logError(
                "SMS",
                "Error processing SMS in IncomingSmsReceiver",
                "Receiver",
                e
            )
        }
    }

    fun processIncomingSms(context: Context, intent: Intent) {
        val bundle = intent.extras
        if (bundle != null) {
            // The safe cast gives null when "pdus" is absent or not an array. If reading the extra
            // throws, the error is logged and the method returns early.
            val pdusObj: Array<*>? = try {
                bundle.get("pdus") as? Array<*>
            } catch (e: Exception) {
                GatewayLogger.logError("SMS", "Error extracting SMS PDUs", "Receiver", e)
                return
            }
            // A null or empty PDU array leaves nothing to parse, so no coroutine is launched.
            if (pdusObj == null || pdusObj.isEmpty()) {
                return
            }

            val format = bundle.getString("format")
            // A missing subscription extra becomes INVALID_SUBSCRIPTION_ID. Both resolveSimSlot
            // and insertSmsMessage treat that value specially.
            val subscriptionId = intent.getIntExtra(
                "subscription",
                SubscriptionManager.INVALID_SUBSCRIPTION_ID
            )

            // Process PDUs off the broadcast thread
            val processor = SmsPduProcessor(
                pdusObj,
                format,
                context,
                subscriptionId,
                this
            )

            // The processor is the coroutine body, so onReceive returns without waiting for
            // parsing to finish.
            scope.launch(block = processor)
        }
    }

    /**
     * Maps a subscription id to a 1-based SIM number. For example, an active subscription in slot
     * index 1 gives 2. A subscription with no active info gives 0 + 1 = 1. An invalid id, or any
     * exception, also gives 1.
     */
    fun resolveSimSlot(context: Context, subId: Int): Int {
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return 1 // Fallback: assume SIM 1 if subId invalid
        }
        
        return try {
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

            val subscriptionInfo: SubscriptionInfo? = subscriptionManager.getActiveSubscriptionInfo(subId)
            val slotIndex = subscriptionInfo?.simSlotIndex ?: 0

            // Convert the 0-based slot index to a 1-based SIM number
            slotIndex + 1
        } catch (e: Exception) {
            GatewayLogger.logWarning("SMS", GatewayLogger.appContext.getString(R.string.sms_receiver_resolve_sim_slot_warning, subId, e.message ?: ""), "Receiver")
            1 // Fallback: assume SIM 1 on error
        }
    }

    /**
     * Writes the message as read into Telephony.Sms.CONTENT_URI, using one timestamp for both the
     * received and sent dates. The insert result is discarded, and failures only log a warning.
     */
    fun insertSmsMessage(context: Context, sms: SmsData) {
        try {
            val contentValues = ContentValues().apply {
                put(Telephony.Sms.Inbox.ADDRESS, sms.sender)
                put(Telephony.Sms.Inbox.BODY, sms.message)
                put(Telephony.Sms.Inbox.DATE, sms.timestamp)
                put(Telephony.Sms.Inbox.DATE_SENT, sms.timestamp)
                put(Telephony.Sms.Inbox.READ, 1)
                put(Telephony.Sms.Inbox.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
                // The subscription column is written only for a valid id; otherwise it is left out
                // of the row.
                if (sms.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    put(Telephony.Sms.Inbox.SUBSCRIPTION_ID, sms.subscriptionId)
                }
            }

            context.contentResolver.insert(
                Telephony.Sms.CONTENT_URI,
                contentValues
            )
        } catch (e: Exception) {
            GatewayLogger.logWarning(
                "SMS",
                GatewayLogger.appContext.getString(R.string.sms_receiver_insert_failed_warning, e.message ?: ""),
                "Receiver"
            )
        }
    }
}
