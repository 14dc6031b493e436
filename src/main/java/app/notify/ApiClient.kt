package app.notify

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the gateway server's API client.
 */
object ApiClient {
    /**
     * A Retrofit service for siteUrl (by default the stored "site_url"), with Gson for the bodies.
     */
    fun createService(
        siteUrl: String = GatewayLogger.appContext
            .getSharedPreferences("ZenderSession", Context.MODE_PRIVATE).getString("site_url", null) ?: ""
    ): ApiService = Retrofit.Builder()
        .baseUrl(siteUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
