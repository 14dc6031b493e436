/*
 * Drives the app's screens with Robolectric against a GatewayServer holding one account, the
 * pairing token "tok" and default settings named "Shop". follow takes each activity's started
 * intent and builds the target from it, so flows run PermissionSetupActivity, LoginActivity,
 * PermissionSetupActivity again, then GatewayActivity. setUp grants the required permissions and
 * the camera. tearDown stops the server and resets GatewayActivity.instance and
 * GatewayLogger.loggingEnabled, which are static and would otherwise carry into the next test.
 * Network results and logs arrive off the main thread, so waitFor pumps the main looper while
 * polling.
 */
package dev.torlenor.smsgateway.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.notify.GatewayLogger
import app.notify.SessionManager
import app.ui.PermissionProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.torlenor.smsgateway.R
import dev.torlenor.smsgateway.services.DeviceDefaultData
import gateway.GatewayServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = GatewayServer(0)
    /**
     * These are the same preferences the app writes, so tests can check what login stored or
     * logout cleared.
     */
    private val prefs = SessionManager(app).prefs

    @Before
    fun setUp() {
        server.addAccount("a@b.c", "secret")
        server.addPairingToken("tok")
        server.settings = DeviceDefaultData("Shop", 1, 0, 1, 5, null)
        server.start()
        // Granting every required permission plus CAMERA lets PermissionSetupActivity move on
        // without asking.
        shadowOf(app).grantPermissions(*PermissionProvider.REQUIRED(), Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        server.stop()
        GatewayActivity.instance = null
        GatewayLogger.loggingEnabled = false
    }

    /**
     * Each pass runs posted main-thread work before checking again. The test fails after 10 s.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Consumes the next activity `from` started, checks its class, then builds that activity from
     * the same intent so its extras carry over.
     */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * With no session stored, PermissionSetupActivity opens the login screen.
     */
    private fun login(): LoginActivity =
        follow(Robolectric.buildActivity(PermissionSetupActivity::class.java).setup().get(), LoginActivity::class.java)

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!

    private fun submit(login: LoginActivity, site: String, email: String, password: String) {
        login.text(R.id.siteUrlInput).text = site
        login.text(R.id.emailInput).text = email
        login.text(R.id.passwordInput).text = password
        login.text(R.id.loginButton).performClick()
    }

    /** From the login screen that finished with a session, through the launcher to the gateway. */
    private fun reachGateway(login: LoginActivity): GatewayActivity {
        // Login finishes only on success. By then the site URL and session hash must both be
        // stored.
        waitFor { login.isFinishing }
        assertEquals(server.url(), prefs.getString("site_url", null))
        assertNotNull(SessionManager(app).getSessionHash())
        // Back in PermissionSetupActivity with a session, the gateway opens. Its title is the
        // server settings' name.
        val gateway = follow(follow(login, PermissionSetupActivity::class.java), GatewayActivity::class.java)
        assertEquals("Shop", gateway.title)
        return gateway
    }

    @Test
    fun loginReachesGatewayWhoseLogShowsLines() {
        val login = login()
        submit(login, server.url(), "a@b.c", "secret")
        val gateway = reachGateway(login)
        assertSame(gateway, GatewayActivity.instance)
        GatewayLogger.logInfo("T", "hello", "Test")
        GatewayLogger.logError("T", "Unable to process request: EM10027", "Ussd")
        // The worker-thread line reaches the log view only after being posted to the main thread,
        // hence the wait below.
        Thread { GatewayLogger.logWarning("T", "from worker") }.apply { start(); join() }
        waitFor { gateway.text(R.id.logView).text.contains("from worker") }
        assertTrue(gateway.text(R.id.logView).text.contains("[Test] hello"))
        // The error carrying EM10027 is shown as the localized USSD-timeout text, prefixed with
        // its source in brackets.
        assertTrue(gateway.text(R.id.logView).text.contains("[Ussd] " + app.getString(R.string.error_gateway_ussd_timeout)))
    }

    @Test
    fun emptyFieldWrongPasswordAndDeadServerAreShownAndNothingStored() {
        val login = login()
        val error = login.text(R.id.loginError)
        // An empty password is caught before any request, so the message appears without waiting.
        submit(login, server.url(), "a@b.c", "")
        assertEquals(login.getString(R.string.login_fields_required), error.text.toString())
        submit(login, server.url(), "a@b.c", "wrong")
        waitFor { error.text.isNotEmpty() }
        // The server's 401 status is filled into the refusal message.
        assertEquals(login.getString(R.string.login_refused, 401), error.text.toString())
        server.stop()
        submit(login, server.url(), "a@b.c", "secret")
        waitFor { error.text.isNotEmpty() }
        // The unreachable message includes the error detail, so only its prefix, formatted with an
        // empty argument, is compared.
        assertTrue(error.text.startsWith(login.getString(R.string.login_unreachable, "")))
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        // After all three failures the login stays open, nothing new is started and no preference
        // is stored.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun clearAndPasswordToggleControls() {
        val login = login()
        val email = login.findViewById<EditText>(R.id.emailInput)!!
        val clear = login.text(R.id.clearEmailButton)
        // The clear button shows only while the email field has text and hides again once cleared.
        assertEquals(View.GONE, clear.visibility)
        email.setText("a@b.c")
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", email.text.toString())
        assertEquals(View.GONE, clear.visibility)

        val password = login.findViewById<EditText>(R.id.passwordInput)!!
        val toggle = login.text(R.id.togglePasswordButton)
        // The password starts masked. Each toggle flips the masking and switches the button label
        // between show and hide.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(login.getString(R.string.password_show), toggle.text.toString())
        toggle.performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(login.getString(R.string.password_hide), toggle.text.toString())
        toggle.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun qrPicturePairsAndReachesGateway() {
        // The pairing payload is JSON with the server URL and token. It is drawn as a 240-px
        // black-on-white QR image and saved as a PNG whose path goes in the camera.picture
        // property.
        val text = "{\"site_url\":\"${server.url()}\",\"token\":\"tok\"}"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        val file = File.createTempFile("pairing", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("camera.picture", file.path)

        val login = login()
        login.text(R.id.scanQrButton).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        // The scanner is started for a result. Once it finishes, its result code and intent are
        // handed back to login, which pairs and goes on to the gateway.
        val controller = Robolectric.buildActivity(QRScannerActivity::class.java, request.intent).setup()
        val scanner = controller.get()
        waitFor { scanner.isFinishing }
        controller.destroy()
        shadowOf(login).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        reachGateway(login)
    }

    @Test
    fun deniedCameraClosesScanner() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(QRScannerActivity::class.java).setup().get()
        val asked = shadowOf(scanner).lastRequestedPermission
        // Answering the scanner's own request with PERMISSION_DENIED must close it.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun refusedPermissionIsAskedAgainOnlyWhenTheUserComesBack() {
        // A stored session sends setup toward the gateway rather than the login screen.
        SessionManager(app).saveDeviceSettings("h", "Shop", 1, 0, 1, 5)
        prefs.edit().putString("site_url", server.url()).commit()
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        val controller = Robolectric.buildActivity(PermissionSetupActivity::class.java).setup()
        val setup = controller.get()
        val asked = shadowOf(setup).lastRequestedPermission
        // The refusal arrives while paused. Resuming must not ask again, shown by the same request
        // object still being the last one.
        controller.pause()
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.resume()
        assertSame(asked, shadowOf(setup).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // After granting, a full stop-and-restart cycle lets setup recheck and open the gateway.
        controller.pause().stop().restart().start().resume()
        assertEquals(GatewayActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutIntentClearsSessionAndOpensLogin() {
        SessionManager(app).saveDeviceSettings("h", "Shop", 1, 0, 1, 5)
        prefs.edit().putString("site_url", server.url()).commit()
        // The logout extra makes setup clear every stored preference, finish and open the login
        // screen.
        val intent = Intent(app, PermissionSetupActivity::class.java).putExtra("logout", true)
        val setup = Robolectric.buildActivity(PermissionSetupActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.all.isEmpty())
        assertTrue(setup.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
    }
}
