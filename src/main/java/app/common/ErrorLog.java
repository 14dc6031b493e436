package app.common;

import app.notify.GatewayLogger;

/**
 * Small static helpers: the hash step of the entities, SQL string building and error logging.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /** One step of a field-by-field hash: {@code (accumulator + value) * multiplier}. */
    public static int combineHash(int value, int accumulator, int multiplier) {
        return (accumulator + value) * multiplier;
    }

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder(start);
    }

    /** Logs {@code prefix + message} as an error under {@code tag}; the message already holds the exception's text. */
    public static void logException(String prefix, String message, String tag, String subTag, Exception e) {
        GatewayLogger.INSTANCE.logError(tag, prefix + message, subTag, null);
    }
}
