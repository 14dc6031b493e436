/*
 * Starts the app the way the launcher would and prints what the first screen shows. If a session
 * property is given, it is saved first. When PermissionSetupActivity asks for permissions, only
 * the requested names are printed. Otherwise, if that activity finished and started another, the
 * other one is built, and its title and visible texts are printed.
 */
package example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.torlenor.smsgateway.activities.PermissionSetupActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the host's part of starting the app. `-Dsession=hash,site_url` stores a session first.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // limit = 2 keeps further commas in the URL part. The value needs at least one comma for
        // the destructuring to succeed.
        System.getProperty("session")?.split(",", limit = 2)?.let { (hash, url) ->
            app.getSharedPreferences("ZenderSession", 0).edit().putString("hash", hash).putString("site_url", url).commit()
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent's extras are passed, but the class built is always
        // PermissionSetupActivity.
        var activity: Activity = Robolectric.buildActivity(PermissionSetupActivity::class.java, launcher).setup().get()
        val permissions = shadowOf(activity).lastRequestedPermission?.requestedPermissions
        if (permissions != null) {
            println("${activity.javaClass.simpleName} asks for: ${permissions.joinToString()}")
            return
        }
        val next = shadowOf(activity).nextStartedActivity
        // Follows at most one hop, and only when the first activity is finishing.
        if (next != null && activity.isFinishing) {
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("${activity.javaClass.simpleName}: ${activity.title}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // Falls back to the hint when a TextView's text is empty; other views yield null and print
        // nothing.
        val text = (view as? TextView)?.text?.ifEmpty { view.hint }
        if (view.isShown && !text.isNullOrEmpty()) println("  ${view.javaClass.simpleName}: $text")
        // Recurses depth-first, so texts print in layout order.
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
