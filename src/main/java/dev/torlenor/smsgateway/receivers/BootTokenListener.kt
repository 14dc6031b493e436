package dev.torlenor.smsgateway.receivers

import android.content.Context
import app.notify.GatewayLogger
import app.notify.TokenSyncScheduler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Listener of the push token asked for at boot: a token it gets goes to the server through
 * TokenSyncScheduler; a failure is only logged.
 */
class BootTokenListener(private val context: Context) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            TokenSyncScheduler.schedule(context, task.result)
        } else {
            GatewayLogger.logError("BOOT", "Unable to process request: EM1017", "Receiver", task.exception)
        }
    }
}
