package app.sms2

import android.content.Context
import android.telephony.SmsMessage
import app.sms.SegmentBodyGetter
import app.sms.SmsRepository
import app.sms.SmsSegment
import app.sms.StoreIncomingSmsCoroutine
import dev.torlenor.smsgateway.sms.receivers.SmsReceiver
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine block SmsReceiver launches for the PDUs of one SMS_RECEIVED broadcast: the parts
 * from one sender are joined in order, written to the inbox, stored and synced.
 */
class SmsPduProcessor(
    private val pdus: Array<*>,
    private val format: String?,
    private val context: Context,
    private val subscriptionId: Int,
    private val receiver: SmsReceiver
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val segments = pdus.map { pdu ->
            val sms = SmsMessage.createFromPdu(pdu as ByteArray, format)
            SmsSegment(sms.originatingAddress ?: "", sms.messageBody ?: "", sms.timestampMillis)
        }
        val simSlot = receiver.resolveSimSlot(context, subscriptionId)
        for ((sender, parts) in segments.groupBy { it.sender }) {
            val body = parts.joinToString(separator = "", transform = SegmentBodyGetter)
            val timestamp = parts.first().timestamp
            receiver.insertSmsMessage(context, SmsData(sender, body, timestamp, subscriptionId))
            StoreIncomingSmsCoroutine(SmsRepository(context), sender, body, simSlot, timestamp).run()
        }
    }
}
