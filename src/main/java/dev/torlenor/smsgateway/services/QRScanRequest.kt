package dev.torlenor.smsgateway.services

/**
 * Data class representing the body of a QR scan POST request.
 *
 * @property hash The unique hash obtained from the QR code.
 * @property device_unique The unique ID of the Android device.
 * @property device_model The model of the device (e.g., "Pixel 5").
 * @property device_version The version of the device's OS (e.g., "Android 11").
 * @property device_manufacturer The manufacturer of the device (e.g., "Google").
 */
data class QRScanRequest(
    val hash: String,
    val device_unique: String,
    val device_model: String,
    val device_version: String,
    val device_manufacturer: String,
)
