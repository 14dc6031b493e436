package app.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The check before the queue service starts: every permission the app asks for is granted.
 */
object PermissionCheck {
    @JvmStatic
    fun allGranted(context: Context): Boolean = PermissionProvider.REQUIRED().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
