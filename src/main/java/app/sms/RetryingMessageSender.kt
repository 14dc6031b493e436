package app.sms

import app.db.OutboundMessage
import app.notify.GatewayLogger
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.services.MessageQueueService
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Sender component with retry logic using jittered exponential backoff.
 *
 * - Exponential backoff with ±12.5% jitter.
 * - Cap at 30 seconds between attempts.
 * - Differentiates retryable errors (network, service) from non-retryable ones
 *   (permissions, invalid destination, SIM absent).
 */
internal class RetryingMessageSender(private val service: MessageQueueService) {

    /**
     * Attempt to send a message with automatic retries on transient failures.
     *
     * @param message The outbound message to send.
     * @param maxRetries Maximum number of retry attempts after the first.
     * @param send Suspend lambda performing the actual SMS dispatch (throws on failure).
     * @return true if sent successfully, false if all retries failed.
     */
    suspend fun sendWithRetry(
        message: OutboundMessage,
        maxRetries: Int,
        send: suspend (OutboundMessage) -> Boolean
    ): Boolean {
        var sent = false

        // Runs at most maxRetries + 1 attempts, and shouldRetry lowers that to four. A negative
        // maxRetries gives an empty range, so nothing is sent.
        for (attempt in 0..maxRetries) {
            try {
                // The Boolean returned by send is ignored. Only a thrown exception counts as a
                // failure.
                send(message)
                sent = true

                val database = ZenderDatabase.getInstance(service)
                // A failure from here on (this update) goes to the caller: the message went out
                // and is not sent again.
                val updatedMessage = OutboundMessage.copyOf(message)
                database.smsMessageDao().update(updatedMessage)

                GatewayLogger.logInfo(
                    "SMS",
                    GatewayLogger.appContext.getString(
                        app.R.string.sms_processed_on_attempt,
                        message.id,
                        attempt + 1
                    ),
                    "Retry"
                )
                return true
            } catch (e: Exception) {
                if (sent || e is CancellationException) throw e
                val error = classify(e)
                GatewayLogger.logWarning(
                    "SMS",
                    GatewayLogger.appContext.getString(
                        app.R.string.retry_attempt_failed,
                        attempt + 1,
                        message.id,
                        e.message ?: ""
                    ),
                    "Retry"
                )

                val shouldRetry = shouldRetry(error, attempt)
                if (attempt < maxRetries && shouldRetry) {
                    val delayMs = calculateDelay(attempt)
                    // The delay is logged in whole seconds, truncated, so 1875 ms shows as 1.
                    GatewayLogger.logInfo(
                        "SMS",
                        GatewayLogger.appContext.getString(
                            app.R.string.sms_retry_with_delay,
                            message.id,
                            delayMs / 1000
                        ),
                        "Retry"
                    )
                    delay(delayMs)
                    continue
                }

                // FALHA FINAL: Notificar cliente
                GatewayLogger.logError(
                    "SMS",
                    "All retries exhausted for message #${message.id}",
                    "Retry"
                )
                GatewayLogger.logInfo(
                    "SMS",
                    GatewayLogger.appContext.getString(
                        app.R.string.sms_failed_after_retries,
                        message.id,
                        attempt + 1
                    ),
                    "Retry"
                )

                // Persist the message, then report the failure; a failed report is only logged
                val database = ZenderDatabase.getInstance(service)
                val updatedMessage = OutboundMessage.copyOf(message)
                database.smsMessageDao().update(updatedMessage)
                try {
                    DatabaseHelper().reportFailure(service, message.userId, message.id, error)
                } catch (reportError: Exception) {
                    GatewayLogger.logError(
                        "SMS",
                        "Failed to send final error report: ${reportError.message}",
                        "Retry"
                    )
                }
                return false
            }
        }
        // Every iteration returns or continues, and the last one never continues. This line is
        // reached only when maxRetries is negative.
        return false
    }

    /**
     * The base is 2^attempt seconds, with uniform jitter in [-12.5%, +12.5%) of the base. Attempt
     * 0 gives 875–1125 ms and attempt 2 gives 3500–4500 ms. The 30000 ms cap only applies from
     * attempt 5 (base 32000), which shouldRetry never reaches.
     */
    private fun calculateDelay(attempt: Int): Long {
        val base = 2.0.pow(attempt).toLong() * 1000L
        val jitter =
            (base * 0.25 * (Math.random() - 0.5)).toLong()
        return min(base + jitter, 30000L)
    }

    private fun shouldRetry(error: SendError, attempt: Int): Boolean {
        // Hard cap of three retries, whatever maxRetries says
        if (attempt >= 3) {
            return false
        }
        if (error in NON_RETRYABLE_ERRORS) {
            return false
        }
        // Errors in neither set, apart from UNKNOWN_ERROR, are not retried. That includes
        // SIM_NOT_READY and RADIO_OFF from classify.
        return when {
            error in RETRYABLE_ERRORS -> true
            error == SendError.UNKNOWN_ERROR -> attempt < 1 // Apenas 1 retry para erros desconhecidos
            else -> false
        }
    }

    /**
     * The message is tested before the exception type, case-insensitively, and the first match
     * wins. "network timeout" maps to NETWORK_ERROR. A SocketTimeoutException whose message
     * mentions "service" maps to SERVICE_UNAVAILABLE. "sim" matches anywhere in the text.
     */
    private fun classify(exception: Exception): SendError {
        val message = exception.message
        return when {
            message?.contains(
                "permission",
                true
            ) == true -> SendError.PERMISSION_DENIED
            message?.contains("network", true) == true -> SendError.NETWORK_ERROR
            message?.contains("timeout", true) == true -> SendError.NETWORK_TIMEOUT
            message?.contains("sim", true) == true -> SendError.SIM_NOT_READY
            message?.contains("radio", true) == true -> SendError.RADIO_OFF
            message?.contains("service", true) == true -> SendError.SERVICE_UNAVAILABLE
            exception is SocketTimeoutException -> SendError.NETWORK_TIMEOUT
            exception is UnknownHostException -> SendError.NETWORK_ERROR
            exception is SecurityException -> SendError.PERMISSION_DENIED
            else -> SendError.UNKNOWN_ERROR
        }
    }

    companion object {
        /**
         * Errors we should retry — typically transient network/service/radio problems.
         */
        val RETRYABLE_ERRORS: Set<SendError> = setOf(
            SendError.NETWORK_ERROR,
            SendError.NETWORK_TIMEOUT,
            SendError.SERVER_ERROR,
            SendError.SERVICE_UNAVAILABLE,
            SendError.SMS_RESULT_ERROR_GENERIC_FAILURE,
            SendError.SMS_RESULT_ERROR_NO_SERVICE,
            SendError.QUEUE_FULL
        )

        /**
         * Errors we should NOT retry — permanent or config errors.
         */
        val NON_RETRYABLE_ERRORS: Set<SendError> = setOf(
            SendError.PERMISSION_DENIED,
            SendError.PHONE_PERMISSION_DENIED,
            SendError.INVALID_DESTINATION,
            SendError.MESSAGE_TOO_LONG,
            SendError.EMPTY_MESSAGE,
            SendError.SIM_ABSENT,
            SendError.SIM_LOCKED
        )
    }
}
