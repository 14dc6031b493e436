package dev.torlenor.smsgateway

import android.app.Application
import app.notify.GatewayLogger

/**
 * Application class named in the manifest; it hands the app context to GatewayLogger before any
 * component runs.
 */
class GatewayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        GatewayLogger.appContext = this
    }
}
