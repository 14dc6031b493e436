package dev.torlenor.smsgateway.activities

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.notify.GatewayLogger
import app.notify.SessionManager
import dev.torlenor.smsgateway.R

/**
 * Gateway screen: its title is the stored device name and its log shows the lines GatewayLogger
 * writes while the screen is shown.
 */
class GatewayActivity : ComponentActivity() {
    lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway)
        logView = findViewById(R.id.logView)!!
        instance = this
        updateToolbarTitle()
    }

    override fun onResume() {
        super.onResume()
        instance = this
        GatewayLogger.loggingEnabled = true
    }

    override fun onPause() {
        super.onPause()
        GatewayLogger.loggingEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
    }

    /** Appends one line to the log; callable from any thread. */
    fun appendLog(line: String) {
        runOnUiThread { logView.append(line + "\n") }
    }

    fun updateToolbarTitle() {
        title = SessionManager(this).prefs.getString("device_name", null) ?: getString(R.string.app_name)
    }

    companion object {
        @JvmStatic
        var instance: GatewayActivity? = null
    }
}
