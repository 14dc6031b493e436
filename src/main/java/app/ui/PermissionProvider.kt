package app.ui

import android.Manifest
import android.os.Build

/**
 * The runtime permissions the gateway's jobs need: sending and receiving SMS, phone state and
 * calls for USSD, and notifications (a permission only from Android 13 on).
 */
object PermissionProvider {
    val REQUIRED: () -> Array<String> = {
        listOfNotNull(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        ).toTypedArray()
    }
}
