/*
 * Decides at launch whether to log out, ask for permissions or send the user to login, based on a
 * logout extra and a session stored in the "ZenderSession" preferences. With a session, it
 * compares the required permissions against what is granted and requests only the missing ones. A
 * full grant, whether found on entry or returned by the dialog, goes through launchGateway. That
 * method starts a background device sync, opens GatewayActivity, finishes this screen and
 * registers with EventBus. onDestroy later unregisters it, using the registered and eventBus
 * fields as shared state.
 */
package dev.torlenor.smsgateway.activities

import app.ui.LogoutRedirectTask
import app.ui.PermissionProvider
import app.notify.GatewayLogger
import app.notify.SessionManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import dev.torlenor.smsgateway.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class PermissionSetupActivity : ComponentActivity() {
    lateinit var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>
    val permissionRequestCode = 1
    /**
     * Built on first access by the PermissionProvider.REQUIRED initializer, then reused by every
     * call to requestMissingPermissions.
     */
    val permissions: Array<String> by lazy(PermissionProvider.REQUIRED)
    var eventBus: EventBus? = null
    /**
     * Set once EventBus registration succeeds or is found to exist already; it stops launchGateway
     * from registering twice and gates the unregister in onDestroy.
     */
    var registered = false
    var permissionRecheckPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A denial sets a flag so onRestart asks once more for whatever is still missing when the
        // user comes back; the resume right after the permission dialog does not ask again.
        requestPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.all { it.value }) {
                launchGateway()
            } else {
                permissionRecheckPending = true
            }
        }

        // A session needs both hash and site_url; if either one is missing, the user is sent to
        // login.
        val sharedPreferences = getSharedPreferences("ZenderSession", MODE_PRIVATE)
        val hash = sharedPreferences.getString("hash", null)
        val siteUrl = sharedPreferences.getString("site_url", null)

        // The logout extra is checked before the stored session, so a logout request wins even
        // when a valid session exists.
        if (intent.getBooleanExtra("logout", false)) {
            CoroutineScope(Dispatchers.Main).launch(block = LogoutRedirectTask(SessionManager(this), this, null) as suspend CoroutineScope.() -> Unit)
        } else if (hash != null && siteUrl != null) {
            requestMissingPermissions()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing removes this screen from the back stack, so back from login does not
            // return here.
            finish()
        }
    }

    /**
     * Runs when the user returns to an activity that was stopped. The flag is cleared before
     * asking, so each denial leads to at most one more request per return.
     */
    override fun onRestart() {
        super.onRestart()
        if (permissionRecheckPending) {
            permissionRecheckPending = false
            requestMissingPermissions()
        }
    }

    /**
     * Builds the list from permissions not yet granted. For example, if three are required and one
     * is granted, the dialog asks for just the other two; an empty list skips the dialog and opens
     * the gateway at once.
     */
    fun requestMissingPermissions() {
        val missingPermissions = mutableListOf<String>()
        permissions.forEach { permissionName ->
            if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permissionName)
            }
        }

        if (missingPermissions.isEmpty()) {
            launchGateway()
        } else {
            requestPermissionsLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    /**
     * The device sync is fire-and-forget: GatewayActivity starts without waiting for it, and both
     * callbacks do nothing, so sync failures have no effect here.
     */
    fun launchGateway() {
        val sessionManager = SessionManager(this)
        val hash = sessionManager.getSessionHash()
        // Reject a missing or known-bad ANDROID_ID
        val androidId = Settings.Secure.getString(contentResolver, "android_id")
        val deviceId = if (androidId == null || androidId == "9774d56d682e549c") {
            GatewayLogger.logError("DEV", "Invalid ANDROID_ID: $androidId", "DeviceHelper", null)
            null
        } else {
            androidId
        }

        // The sync runs only when both a session hash and an accepted ANDROID_ID are present;
        // otherwise the gateway still opens without it.
        if (hash != null && deviceId != null) {
            CoroutineScope(Dispatchers.IO).launch {
                sessionManager.syncDevice(
                    hash = hash,
                    deviceId = deviceId,
                    onSuccess = {},
                    onFailure = { _, _ -> }
                )
            }
        }

        startActivity(Intent(this, GatewayActivity::class.java))
        finish()
        // Registration happens after finish() has been called, so this instance stays registered
        // until onDestroy unregisters it.
        if (!registered) {
            eventBus = EventBus.getDefault()
            try {
                // Check if already registered to prevent multiple registration
                if (eventBus?.isRegistered(this) == true) {
                    val message = GatewayLogger.appContext.getString(R.string.eventbus_already_registered)
                    GatewayLogger.logWarning("PERM", message, "Activity")
                    registered = true
                    // registered is set before returning, so onDestroy still unregisters the
                    // existing subscription.
                    return
                }

                // Register EventBus
                eventBus!!.register(this)
                registered = true

            } catch (e: Exception) {
                // If registration fails, registered stays false, so a later launchGateway call on
                // this instance tries again.
                GatewayLogger.logError("PERM", "Failed to register EventBus: ${e.message}", "Activity", e)
            }
        }
    }
    /**
     * Acts only on request code 1: an OK result re-checks the permissions, and any other result
     * closes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == permissionRequestCode) {
            if (resultCode == RESULT_OK) {
                requestMissingPermissions()
            } else {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips all cleanup when launchGateway never registered or never reached EventBus.
        if (registered && eventBus != null) {
            try {
                // Safely unregister only if previously registered
                if (eventBus?.isRegistered(this) == true) {
                    eventBus!!.unregister(this)
                } else {
                    // Log that unregister was attempted but not registered

                    val message = GatewayLogger.appContext.getString(R.string.eventbus_not_registered)

                    GatewayLogger.logWarning("PERM", message, "Activity")
                }
            } catch (e: Exception) {
                GatewayLogger.logError("PERM", "Error unregistering EventBus: ${e.message}", "Activity", e)
            } finally {
                // Always reset the registration state
                registered = false
                eventBus = null
            }
        }
    }
}
