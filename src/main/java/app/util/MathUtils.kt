package app.util

import android.content.Context
import app.db.OutboundMessage
import app.notify.GatewayLogger
import app.sms.sendReport
import dev.torlenor.smsgateway.databases.ZenderDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MathUtils {
    /**
     * On the IO dispatcher, reports message mid of outbox record uid as "sent" or "failed" with
     * code, then marks its row processed. A failed report is logged and the row is still marked.
     */
    fun updateMessageStatus(context: Context, uid: Int, mid: Int, success: Boolean, code: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                sendReport(context, uid, mid, code, if (success) "sent" else "failed")
            } catch (e: Exception) {
                GatewayLogger.logError("SMS", "Status report for message #$mid failed", "Status", e)
            }
            try {
                val dao = ZenderDatabase.getInstance(context).smsMessageDao()
                dao.getMessageById(mid)?.let { dao.update(OutboundMessage.copyOf(it)) }
            } catch (e: Exception) {
                GatewayLogger.logError("SMS", "Marking message #$mid processed failed", "Status", e)
            }
        }
    }
}
