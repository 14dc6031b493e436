package app.sms

/**
 * Outcome of an SMS operation.
 */
internal sealed class SmsResult
