package app.notify

import android.content.Context
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.activities.GatewayActivity
import java.util.regex.Pattern

/**
 * Utility for consistent logging of messages to the gateway activity's log view.
 *
 * Messages are formatted uniformly with an optional prefix and tag.
 */
object GatewayLogger {
    /**
     * Must be set before translateError, getLocalizedString or any logLocalized* call reads it, or
     * Kotlin throws UninitializedPropertyAccessException. translateError reads it only when a
     * branch resolves to a resource string.
     */
    lateinit var appContext: Context

    /**
     * Whether UI logging is enabled
     */
    var loggingEnabled: Boolean = false

    /**
     * Formats a log message with consistent styling.
     *
     * @param message The message to format
     * @param tag Optional tag to identify the source (e.g., "FirebaseService")
     * @param prefix Optional prefix to add to the message (e.g., "❌")
     */
    fun formatMessage(
        message: String,
        tag: String? = null,
        prefix: String? = null
    ): String {
        // Build message: [prefix] [tag] message
        val parts = buildString {
            // Each present part is followed by one space, so formatMessage("Sent", "Queue", "❌")
            // gives "❌ [Queue] Sent". A null part adds nothing.
            prefix?.let { append(it).append(" ") }
            tag?.let { append("[$it]").append(" ") }
            append(message)
        }
        
        // trim drops the trailing space left by an empty message, and also any leading or trailing
        // whitespace in the message itself.
        return parts.trim()
    }

    /**
     * Trace hook; currently does nothing.
     */
    fun trace(message: String, tag: String? = null) {
    }

    /**
     * Translates technical error messages to user-friendly messages for UI display.
     *
     * @param errorMessage The technical error message
     * @return User-friendly error message
     */
    fun translateError(errorMessage: String): String {
        // Branches are tried top to bottom and the first match wins, so a message holding several
        // markers gets the earliest one. All checks are substring tests and are case-sensitive
        // unless ignoreCase is true. A message that matches nothing is returned unchanged.
        return when {
            // Gateway internal errors
            errorMessage.contains("EM1001", ignoreCase = false) ->
                appContext.getString(R.string.error_internal_server)
            // EM10027 holds EM1002, so it is tested first.
            errorMessage.contains("EM10027", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_ussd_timeout)
            errorMessage.contains("EM1002", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_authentication)
            errorMessage.contains("EM1003", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_rate_limit)
            errorMessage.contains("EM1004", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_timeout)
            errorMessage.contains("EM1005", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_database_unavailable)
            errorMessage.contains("EM1006", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_network_failure)
            errorMessage.contains("EM1007", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_ussd_invalid)
            errorMessage.contains("EM1008", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_permissions_missing)
            errorMessage.contains("EM1009", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_auth_missing)
            errorMessage.contains("EM1010", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_invalid_uuid)
            errorMessage.contains("EM1011", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_webhook_failed)
            errorMessage.contains("EM1012", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_sim_unavailable)
            errorMessage.contains("EM1013", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_data_import_failed)
            errorMessage.contains("EM1014", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_cache_clear_failed)
            errorMessage.contains("EM1015", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_firebase_init_failed)
            errorMessage.contains("EM1016", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_firebase_timeout)
            errorMessage.contains("EM1017", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_fcm_token_null)
            errorMessage.contains("EM1018", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_fcm_token_timeout)
            errorMessage.contains("EM1019", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_settings_import_failed)
            errorMessage.contains("EM1020", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_settings_sync_failed)
            // Codes not listed above fall to the two generic checks below. The regex uses
            // matches(), which must cover the whole string, and '.' does not cross line breaks, so
            // it only catches single-line messages.
            // Other gateway error codes
            errorMessage.contains("Unable to process request: EM", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_internal)
            // Check for general EM pattern
            Pattern.compile(".*EM\\d+.*").matcher(errorMessage).matches() ->
                appContext.getString(R.string.error_gateway_internal)
            
            // SIM/Subscription errors
            errorMessage.contains("subscription ID", ignoreCase = false) ->
                appContext.getString(R.string.error_invalid_sim_slot)
            // Both substrings must appear, in any order, e.g. "Subscription 3 not found". The
            // "subscription ID" check above is case-sensitive and does not take this one.
            errorMessage.contains("Subscription", ignoreCase = false) && errorMessage.contains("not found", ignoreCase = false) ->
                appContext.getString(R.string.error_sim_not_found)
            errorMessage.contains("READ_PHONE_STATE permission", ignoreCase = false) ->
                appContext.getString(R.string.error_phone_permission_required)
            errorMessage.contains("CALL_PHONE permission", ignoreCase = false) ->
                appContext.getString(R.string.error_ussd_call_failed)
            
            // SMS/MMS errors
            errorMessage.contains("SEND_SMS permission", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_permission_required)
            errorMessage.contains("RECEIVE_SMS permission", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_receive_permission_required)
            errorMessage.contains("BroadcastReceiver: SMS failed - NO_SERVICE", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_no_service)
            errorMessage.contains("BroadcastReceiver: SMS failed - NULL_PDU", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_null_pdu)
            errorMessage.contains("BroadcastReceiver: SMS failed - RADIO_OFF", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_radio_off)
            errorMessage.contains("BroadcastReceiver: SMS failed - GENERIC_FAILURE", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_generic_failure)
            errorMessage.contains("BroadcastReceiver: SMS failed - NO_DEFAULT_SMS_APP", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_no_default_app)
            errorMessage.contains("BroadcastReceiver: SMS failed - RESULT_ERROR_RADIO_OFF", ignoreCase = false) ->
                appContext.getString(R.string.error_sms_receiver_radio_off)
            errorMessage.contains("BroadcastReceiver: MMS failed", ignoreCase = false) ->
                appContext.getString(R.string.error_mms_send_failed)
            
            // Database errors
            errorMessage.contains("Cannot open database", ignoreCase = false) ->
                appContext.getString(R.string.error_database_cannot_open)
            errorMessage.contains("database", ignoreCase = false) && errorMessage.contains("lock", ignoreCase = true) ->
                appContext.getString(R.string.error_database_busy)
            // This check is case-insensitive, so it takes every remaining mention of the word. For
            // example, "Database locked" lands here because the busy check above needs a lowercase
            // "database".
            errorMessage.contains("database", ignoreCase = true) || errorMessage.contains("Database", ignoreCase = false) ->
                appContext.getString(R.string.error_database_generic)
            errorMessage.contains("SQLite", ignoreCase = false) ->
                appContext.getString(R.string.error_database_generic)
            
            // Network errors
            errorMessage.contains("IOException", ignoreCase = false) ->
                appContext.getString(R.string.error_internal_server)
            errorMessage.contains("SocketTimeoutException", ignoreCase = false) ->
                appContext.getString(R.string.error_network_timeout)
            errorMessage.contains("UnknownHostException", ignoreCase = false) ->
                appContext.getString(R.string.error_network_unreachable)
            errorMessage.contains("ConnectException", ignoreCase = false) ->
                appContext.getString(R.string.error_network_connection_failed)
            errorMessage.contains("SSLException", ignoreCase = false) ->
                appContext.getString(R.string.error_network_ssl_failed)
            errorMessage.contains("NetworkOnMainThreadException", ignoreCase = false) ->
                appContext.getString(R.string.error_network_main_thread)
            
            // WebSocket/Gateway errors
            errorMessage.contains("HTTP 401", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_authentication)
            errorMessage.contains("HTTP 403", ignoreCase = false) ->
                appContext.getString(R.string.error_websocket_forbidden)
            errorMessage.contains("HTTP 404", ignoreCase = false) ->
                appContext.getString(R.string.error_websocket_not_found)
            errorMessage.contains("HTTP 500", ignoreCase = false) ->
                appContext.getString(R.string.error_websocket_server_error)
            errorMessage.contains("HTTP 503", ignoreCase = false) ->
                appContext.getString(R.string.error_websocket_unavailable)
            
            // Exception patterns - try to extract meaningful message
            errorMessage.contains("Exception:", ignoreCase = false) -> {
                // Extract message after "Exception:"
                val parts = errorMessage.split("Exception:", limit = 2)
                // split with limit 2 cuts only at the first "Exception:", so "Send failed:
                // IllegalStateException: no SIM" gives "no SIM".
                if (parts.size > 1) {
                    val extracted = parts[1].trim()
                    // A marker at the very end leaves a blank remainder, which falls back to the
                    // generic internal error.
                    if (extracted.isNotBlank()) extracted else appContext.getString(R.string.error_internal_generic)
                } else {
                    appContext.getString(R.string.error_internal_generic)
                }
            }
            // Reached only when no "Exception:" is present, so "Exception: x Error: y" has already
            // yielded "x Error: y" above.
            errorMessage.contains("Error:", ignoreCase = false) -> {
                // Extract message after "Error:"
                val parts = errorMessage.split("Error:", limit = 2)
                if (parts.size > 1) {
                    val extracted = parts[1].trim()
                    if (extracted.isNotBlank()) extracted else appContext.getString(R.string.error_internal_generic)
                } else {
                    appContext.getString(R.string.error_internal_generic)
                }
            }
            
            // FCM-specific errors
            errorMessage.contains("FCM token", ignoreCase = false) && errorMessage.contains("null", ignoreCase = false) ->
                appContext.getString(R.string.error_fcm_token_failed)
            errorMessage.contains("Firebase", ignoreCase = false) && errorMessage.contains("not initialized", ignoreCase = false) ->
                appContext.getString(R.string.error_firebase_not_initialized)
            errorMessage.contains("CompletableDeferred", ignoreCase = false) ->
                appContext.getString(R.string.error_gateway_firebase_timeout)
            
            // Settings-specific errors
            errorMessage.contains("USSD code", ignoreCase = false) && errorMessage.contains("invalid", ignoreCase = false) ->
                appContext.getString(R.string.error_settings_ussd_code_invalid)
            
            // If no specific pattern matches, return the original message
            else -> errorMessage
        }
    }

    /**
     * Logs an error message to the UI when logging is enabled.
     *
     * @param category Unused
     * @param message The error message
     * @param tag Optional tag to identify the source
     * @param throwable Optional exception whose message is appended
     */
    fun logError(category: String, message: String, tag: String? = null, throwable: Exception? = null) {
        // Built even when logging is off. A throwable with a null message renders as "msg: null".
        var finalMessage = message
        if (throwable != null) {
            // The throwable's text is appended before translation, so it can trigger a translation
            // branch.
            finalMessage = "$message: ${throwable.message}"
        }
        
        // Translation and the UI write happen only when enabled; otherwise the call has no visible
        // effect.
        if (loggingEnabled) {
            // Translate error and output to UI
            finalMessage = translateError(finalMessage)
            
            // instance is null when no activity is alive, and the line is then dropped.
            GatewayActivity.instance?.appendLog(formatMessage(finalMessage, tag, "\u274c"))
        }
    }

    /**
     * Logs an info message to the UI when logging is enabled.
     *
     * @param category Unused
     * @param message The info message
     * @param tag Optional tag to identify the source
     */
    fun logInfo(category: String, message: String, tag: String? = null) {
        // Info lines are not translated and are shown exactly as given.
        if (loggingEnabled) {
            GatewayActivity.instance?.appendLog(formatMessage(message, tag, null))
        }
    }
    
    /**
     * Gets a string resource formatted with the English locale.
     */
    fun getLocalizedString(resId: Int, vararg formatArgs: Any): String {
        // Use English locale
        val configuration = android.content.res.Configuration(appContext.resources.configuration)
        // The locale is set on a copy, so the app's own resources keep their configuration.
        configuration.setLocale(java.util.Locale.ENGLISH)
        // createConfigurationContext returns a separate context whose resources resolve in
        // English.
        val localizedContext = appContext.createConfigurationContext(configuration)
        // Too few formatArgs for the resource's placeholders throws
        // MissingFormatArgumentException. Extra arguments are ignored.
        return localizedContext.getString(resId, *formatArgs)
    }
    
    /**
     * Logs an info message using a string resource ID.
     * The UI message is formatted with the app's locale.
     * 
     * @param category Unused
     * @param resId The string resource ID
     * @param tag Optional tag to identify the source
     * @param formatArgs Optional format arguments for the string resource
     */
    fun logLocalizedInfo(category: String, resId: Int, tag: String? = null, vararg formatArgs: Any) {
        // English-locale version of the message (not used further)
        val message = getLocalizedString(resId, *formatArgs)
        if (loggingEnabled) {
            // This shadows the English string above. The UI gets the text in the app's current
            // locale, while the English lookup still runs even when logging is off.
            val message = appContext.getString(resId, *formatArgs)
            GatewayActivity.instance?.appendLog(formatMessage(message, tag, null))
        }
    }

    /**
     * Logs a warning message to the UI when logging is enabled.
     *
     * @param category Unused
     * @param message The warning message
     * @param tag Optional tag to identify the source
     */
    fun logWarning(category: String, message: String, tag: String? = null) {
        if (loggingEnabled) {
            // The warning prefix is U+26A0 followed by variation selector U+FE0F, which requests
            // emoji rendering.
            GatewayActivity.instance?.appendLog(formatMessage(message, tag, "\u26a0\ufe0f"))
        }
    }
    
    /**
     * Logs a warning message using a string resource ID.
     * The UI message is formatted with the app's locale.
     * 
     * @param category Unused
     * @param resId The string resource ID
     * @param tag Optional tag to identify the source
     * @param formatArgs Optional format arguments for the string resource
     */
    fun logLocalizedWarning(category: String, resId: Int, tag: String? = null, vararg formatArgs: Any) {
        // English-locale version of the message (not used further)
        val message = getLocalizedString(resId, *formatArgs)
        if (loggingEnabled) {
            // Same as logLocalizedInfo: the English lookup always runs, and the shown text uses
            // the app's locale.
            val message = appContext.getString(resId, *formatArgs)
            GatewayActivity.instance?.appendLog(formatMessage(message, tag, "\u26a0\ufe0f"))
        }
    }

    /**
     * Logs an error message built by a lambda. The lambda is always evaluated for tracing;
     * the message is sent to the UI only when logging is enabled.
     *
     * @param category Unused
     * @param tag Optional tag to identify the source
     * @param throwable Optional exception whose message is appended
     * @param messageBuilder Lambda that builds the error message
     */
    fun logLazyError(category: String, tag: String? = null, throwable: Exception? = null, messageBuilder: () -> String) {
        // Evaluate lambda to generate message (for trace)
        val message = messageBuilder()
        // Trace unconditionally
        trace(message, tag)

        // messageBuilder has already run, so its cost is paid even when logging is disabled, and
        // trace does nothing with the result.
        if (loggingEnabled) {
            var finalMessage = message
            
            if (throwable != null) {
                // The throwable text is appended before translation, as in logError.
                finalMessage = "$finalMessage: ${throwable.message}"
            }
            
            // Translate technical error to user-friendly message for UI display
            finalMessage = translateError(finalMessage)
            
            // Output translated message to UI
            GatewayActivity.instance?.appendLog(formatMessage(finalMessage, tag, "\u274c"))
        }
    }
    
    /**
     * Logs a queue-related message using a message builder.
     * Always evaluates the message for tracing, but only sends it to the UI when enabled.
     * 
     * @param messageBuilder Lambda that builds the message
     */
    fun logQueueMessage(messageBuilder: () -> String) {
        // Evaluate lambda to generate message (for trace)
        val message = messageBuilder()
        // Trace unconditionally
        trace(message, "QueueService")
        
        if (loggingEnabled) {
            // The tag is fixed to "QueueService" for every queue line.
            GatewayActivity.instance?.appendLog(formatMessage(message, "QueueService", null))
        }
    }
}
