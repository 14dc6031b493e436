package app.common;

import app.notify.GatewayLogger;

/**
 * Error logging with a prefix, through GatewayLogger.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /** Logs {@code prefix + message} as an error under {@code tag}; the message already holds the exception's text. */
    public static void logException(String prefix, String message, String tag, String subTag, Exception e) {
        GatewayLogger.INSTANCE.logError(tag, prefix + message, subTag, null);
    }
}
