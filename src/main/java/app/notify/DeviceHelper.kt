package app.notify

import android.content.Context
import android.provider.Settings

/**
 * Gives the device id the server knows this gateway by.
 */
class DeviceHelper(private val context: Context) {
    /**
     * The ANDROID_ID, or null when it is missing or the value many devices share.
     */
    val deviceId: String?
        get() {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            return if (androidId == null || androidId == "9774d56d682e549c") {
                GatewayLogger.logError("DEV", "Invalid ANDROID_ID: $androidId", "DeviceHelper", null)
                null
            } else {
                androidId
            }
        }
}
