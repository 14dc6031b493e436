package w

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.ui.PermissionProvider

/**
 * The check before the queue service starts: every permission the app asks for is granted.
 */
object c_2 {
    @JvmStatic
    fun B(context: Context): Boolean = PermissionProvider.REQUIRED().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
