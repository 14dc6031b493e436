/*
 * Bundles a ProgressInfo, optional title and message overrides, and a timestamp into one
 * value-equal data record.
 */
package app.notify

data class PendingNotificationUpdate(
    val progressInfo: ProgressInfo,
    val customTitle: String?,
    val customMessage: String?,
    val timestamp: Long
)
