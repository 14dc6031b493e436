/*
 * Runs SessionManager and ApiClient against a GatewayServer started for each test. setUp registers
 * one account, stores the server's URL as site_url and sets ANDROID_ID to "dev1", the device id
 * the requests carry. login posts credentials and returns the raw response. sync calls syncDevice
 * and records whichever callback fires in synced or failure.
 */
package app.notify

import android.provider.Settings
import dev.torlenor.smsgateway.services.DeviceDefaultData
import dev.torlenor.smsgateway.services.LoginRequest
import dev.torlenor.smsgateway.services.TokenRequest
import gateway.GatewayServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SessionApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = GatewayServer(0)
    private lateinit var session: SessionManager

    @Before
    fun setUp() {
        server.addAccount("a@b.c", "secret")
        server.start()
        session = SessionManager(context)
        // commit writes synchronously, so the URL is stored before any request below is made.
        session.prefs.edit().putString("site_url", server.url()).commit()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Blocks the test until the server answers. Callers read body() on success or code() on
     * refusal.
     */
    private fun login(password: String) = runBlocking(Dispatchers.IO) {
        ApiClient.createService().login(LoginRequest("a@b.c", password, "dev1", "Pixel", "15", "Google"))
    }

    private var synced: DeviceDefaultData? = null
    private var failure: Pair<String, Throwable?>? = null

    private fun sync(hash: String) = runBlocking(Dispatchers.IO) {
        // The success callback keeps the returned settings. The failure callback keeps the message
        // and the exception as a pair.
        session.syncDevice(hash, "dev1", { synced = it }, { m, e -> failure = m to e })
    }

    @Test
    fun loginThenSyncStoresSessionAndServerSettings() {
        val hash = login("secret").body()!!.data.hash
        // The server must hold these settings before sync. The name becomes device_name, and the
        // last four numbers become receive_sms, random_send, random_min and random_max (0, 1, 2,
        // 9).
        server.settings = DeviceDefaultData("Shop", 0, 1, 2, 9, null)
        sync(hash)
        assertEquals("Shop", synced?.name)
        assertEquals(hash, session.getSessionHash())
        assertEquals("Shop", session.prefs.getString("device_name", null))
        // A default of -1 tells a missing key apart from a stored 0.
        assertEquals(listOf(0, 1, 2, 9), listOf("receive_sms", "random_send", "random_min", "random_max").map { session.prefs.getInt(it, -1) })
    }

    @Test
    fun scheduledTokenReachesServer() {
        val hash = login("secret").body()!!.data.hash
        session.saveDeviceSettings(hash, "Gateway", 1, 0, 1, 5)
        // Scheduling runs asynchronously, so the loop pumps the main looper and sleeps until the
        // server has a token or 5 s pass.
        TokenSyncScheduler.schedule(context, "fcm-token")
        val deadline = System.currentTimeMillis() + 5000
        while (server.tokens.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(listOf(TokenRequest(hash, "dev1", "fcm-token")), server.tokens)
    }

    @Test
    fun wrongPasswordUnknownHashAndDeadServerAreRefused() {
        assertEquals(401, login("wrong").code())
        sync("unknown")
        // A refused sync reports the HTTP status with a null exception. Once the server is
        // stopped, the failure carries an IOException instead.
        assertEquals("Device sync failed: HTTP 401" to null, failure)
        server.stop()
        sync("unknown")
        assertTrue(failure?.second is java.io.IOException)
        assertNull(synced)
        // Neither failed sync nor the refused login leaves a session hash or settings behind.
        assertNull(session.getSessionHash())
    }
}
