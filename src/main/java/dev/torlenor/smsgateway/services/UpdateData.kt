package dev.torlenor.smsgateway.services

/**
 * Data class representing the update data received from the server.
 *
 * @property latest_version The latest version available for the app.
 * @property apk_url The URL to download the APK file.
 * @property firebase Optional Firebase configuration.
 */
data class UpdateData(
    val latest_version: String,
    val apk_url: String,
    val firebase: FirebaseConfigData? = null,
)
