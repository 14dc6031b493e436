/*
 * Builds the login screen and turns both ways in, the typed form and a scanned pairing code, into
 * one request path. onCreate binds the views, registers the scanner result and hooks each button
 * to a ViewClickDispatcher. login and pair check or build their request from the inputs and device
 * data, then hand a suspend call to authenticate. That call runs on an IO thread and stores the
 * session itself when the answer carries data. So storing happens before authenticate looks at the
 * status and chooses between the permission screen and an error text.
 */
package dev.torlenor.smsgateway.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.notify.ApiClient
import app.notify.ApiService
import app.notify.DeviceHelper
import app.notify.PairingPayload
import app.notify.SessionManager
import app.textfield.ActionController
import app.textfield.ClearTextController
import app.textfield.PasswordToggleController
import app.ui.ViewClickDispatcher
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.services.LoginRequest
import dev.torlenor.smsgateway.services.PairRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Login form (server address, email, password) and QR pairing. Either way the session the server
 * hands out is stored and the permission setup screen opens; a refusal or an unreachable server is
 * shown and nothing is stored.
 */
class LoginActivity : ComponentActivity() {
    /**
     * Registration has to happen before the activity is started, which is why onCreate does it
     * rather than the click handler.
     */
    lateinit var qrScannerLauncher: ActivityResultLauncher<Intent>
    lateinit var siteUrlInput: EditText
    lateinit var emailInput: EditText
    lateinit var passwordInput: EditText
    lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        siteUrlInput = findViewById(R.id.siteUrlInput)!!
        emailInput = findViewById(R.id.emailInput)!!
        passwordInput = findViewById(R.id.passwordInput)!!
        errorView = findViewById(R.id.loginError)!!

        // QRScannerActivity returns the scanned pairing payload as extras with RESULT_OK.
        qrScannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled scan comes back without RESULT_OK and changes nothing; on success both
            // extras are taken as present, since CameraProviderListener puts both.
            if (result.resultCode == RESULT_OK && data != null) {
                pair(PairingPayload(data.getStringExtra("site_url")!!, data.getStringExtra("token")!!))
            }
        }

        findViewById<Button>(R.id.scanQrButton)!!.setOnClickListener(ViewClickDispatcher(0, this))
        val clearButton = findViewById<Button>(R.id.clearEmailButton)!!
        // The clear control watches the email field from construction on, so the clear button's
        // visibility follows its text.
        clearButton.setOnClickListener(ViewClickDispatcher(2, ClearTextController(emailInput, clearButton)))
        val toggleButton = findViewById<Button>(R.id.togglePasswordButton)!!
        // The toggle's label is set right away from the password field's current masking.
        toggleButton.setOnClickListener(ViewClickDispatcher(4, PasswordToggleController(passwordInput, toggleButton)))
        findViewById<Button>(R.id.loginButton)!!.setOnClickListener(ViewClickDispatcher(3, ActionController { login() }))
    }

    fun login() {
        // Address and email are trimmed but the password is not, so spaces around a password are
        // sent as typed.
        val siteUrl = siteUrlInput.text.toString().trim()
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // An address of only spaces trims to empty and stops here like a blank field; no request
        // is made.
        if (siteUrl.isEmpty() || email.isEmpty() || password.isEmpty()) {
            errorView.setText(R.string.login_fields_required)
            return
        }
        // Without a device id an empty string is sent instead of stopping the login.
        val request = LoginRequest(email, password, DeviceHelper(this).deviceId ?: "", Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER)
        authenticate(siteUrl) { service ->
            val response = service.login(request)
            val data = response.body()?.data
            if (response.isSuccessful && data != null) {
                // storeSession writes the address first, then the device settings from the answer
                // are saved through the same SessionManager.
                storeSession(siteUrl).saveDeviceSettings(data.hash, data.name, data.receive_sms, data.random_send, data.random_min, data.random_max)
            }
            // The response goes back so authenticate decides between navigation and an error by
            // its status.
            response
        }
    }

    fun pair(payload: PairingPayload) {
        val request = PairRequest(payload.token, DeviceHelper(this).deviceId ?: "", Build.MODEL, Build.VERSION.RELEASE, Build.MANUFACTURER)
        authenticate(payload.siteUrl) { service ->
            val response = service.pair(request)
            val data = response.body()?.data
            if (response.isSuccessful && data != null) {
                val session = storeSession(payload.siteUrl)
                session.saveDeviceSettings(data.hash, data.name, data.receive_sms, data.random_send, data.random_min, data.random_max)
                // The firebase_* keys are written only when the pairing answer includes that
                // block; apply writes them in the background.
                data.firebase?.let { firebase ->
                    session.prefs.edit()
                        .putString("firebase_app_id", firebase.app_id)
                        .putString("firebase_api_key", firebase.api_key)
                        .putString("firebase_project_id", firebase.project_id)
                        .putString("firebase_sender_id", firebase.sender_id)
                        .apply()
                }
            }
            response
        }
    }

    /**
     * Runs the call on an IO thread; back on the main thread a successful answer opens the
     * permission setup screen, anything else is shown.
     */
    fun authenticate(siteUrl: String, call: suspend (ApiService) -> Response<*>) {
        // An error from an earlier attempt is cleared before the new one starts.
        errorView.text = ""
        CoroutineScope(Dispatchers.IO).launch {
            val error = try {
                val response = call(ApiClient.createService(siteUrl))
                // A refusal shows its status code, for example 401, in the login_refused text.
                if (response.isSuccessful) null else getString(R.string.login_refused, response.code())
            } catch (e: Exception) {
                // Any exception, such as an unknown host, shows its message in the
                // login_unreachable text.
                getString(R.string.login_unreachable, e.message)
            }
            withContext(Dispatchers.Main) {
                if (error == null) {
                    startActivity(Intent(this@LoginActivity, PermissionSetupActivity::class.java))
                    // Finishing removes the login screen from the back stack once a session
                    // exists.
                    finish()
                } else {
                    errorView.text = error
                }
            }
        }
    }

    /** Stores the server address; the caller adds the device settings. */
    fun storeSession(siteUrl: String): SessionManager {
        val session = SessionManager(this)
        session.prefs.edit().putString("site_url", siteUrl).apply()
        return session
    }
}
