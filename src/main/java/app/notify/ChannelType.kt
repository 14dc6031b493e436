package app.notify

/**
 * Notification channel a progress notification belongs to.
 */
enum class ChannelType { SMS, USSD, UNIFIED }
