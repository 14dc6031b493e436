package app.sms

import android.content.Context
import app.notify.ApiClient
import app.notify.DeviceHelper
import app.notify.GatewayLogger
import app.notify.SessionManager
import dev.torlenor.smsgateway.services.ReportRequest

/**
 * Reports the outcome of outbound messages to the server.
 */
class DatabaseHelper {
    /**
     * Reports message mid of outbox record uid as failed, with the error's name as its code.
     */
    suspend fun reportFailure(context: Context, uid: Int, mid: Int, error: SendError) {
        sendReport(context, uid, mid, error.name, "failed")
    }
}

/**
 * Sends a ReportRequest for the message. Without a session hash or a device id nothing is sent
 * (EM1009); a refused report is only logged.
 */
internal suspend fun sendReport(context: Context, uid: Int, mid: Int, code: String, status: String) {
    val hash = SessionManager(context).getSessionHash()
    val deviceId = DeviceHelper(context).deviceId
    if (hash == null || deviceId == null) {
        GatewayLogger.logError("SMS", "Unable to process request: EM1009", "Report")
        return
    }
    val response = ApiClient.createService().sendReport(ReportRequest(hash, deviceId, uid, mid, code, status))
    if (!response.isSuccessful) {
        GatewayLogger.logError("SMS", "Report for message #$mid refused: HTTP ${response.code()}", "Report")
    }
}
