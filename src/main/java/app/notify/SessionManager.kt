package app.notify

import android.content.Context
import android.content.SharedPreferences
import dev.torlenor.smsgateway.services.DeviceDefaultData
import dev.torlenor.smsgateway.services.DeviceDefaultRequest

/**
 * The stored session: the "ZenderSession" preferences with the hash, the site URL and the device
 * settings the server hands out.
 */
class SessionManager(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)

    fun getSessionHash(): String? = prefs.getString("hash", null)

    fun saveDeviceSettings(hash: String, name: String, receiveSms: Int, randomSend: Int, randomMin: Int, randomMax: Int) {
        prefs.edit()
            .putString("hash", hash)
            .putString("device_name", name)
            .putInt("receive_sms", receiveSms)
            .putInt("random_send", randomSend)
            .putInt("random_min", randomMin)
            .putInt("random_max", randomMax)
            .apply()
    }

    /**
     * Asks the server for this device's settings and saves them before onSuccess. A refusal
     * (non-2xx answer) or an exception is logged and passed to onFailure.
     */
    suspend fun syncDevice(
        hash: String,
        deviceId: String,
        onSuccess: (DeviceDefaultData) -> Unit,
        onFailure: (String, Throwable?) -> Unit
    ) {
        try {
            val response = ApiClient.createService().getDeviceDefaults(DeviceDefaultRequest(hash, deviceId))
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val data = body.data
                saveDeviceSettings(hash, data.name, data.receive_sms, data.random_send, data.random_min, data.random_max)
                onSuccess(data)
            } else {
                val message = "Device sync failed: HTTP ${response.code()}"
                GatewayLogger.logError(TAG, message, "Session")
                onFailure(message, null)
            }
        } catch (e: Exception) {
            GatewayLogger.logError(TAG, "Unable to process request: EM1020", "Session", e)
            onFailure("Unable to process request: EM1020", e)
        }
    }

    companion object {
        private const val TAG = "SESSION"
    }
}
