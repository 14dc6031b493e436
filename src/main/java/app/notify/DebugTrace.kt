package app.notify

/**
 * Debug trace of this text under tag, through GatewayLogger.trace.
 */
fun String.debug(tag: String) = GatewayLogger.trace(this, tag)
