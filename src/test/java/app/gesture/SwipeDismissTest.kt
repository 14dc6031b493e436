/*
 * Drives SwipeDismissBehavior with synthetic touch events on a 200×100 view inside a FrameLayout.
 * Each test checks where the view settles, its alpha, and which views the dismiss listener
 * received. setUp lays the view out before the behavior is created. drag sends down, move, an
 * optional held move and up, then advances the main looper two seconds so the settle animation
 * finishes.
 */
package app.gesture

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwipeDismissTest {
    private lateinit var view: View
    private lateinit var behavior: SwipeDismissBehavior
    private val dismissed = mutableListOf<View>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        view = View(activity)
        parent.addView(view, FrameLayout.LayoutParams(200, 100))
        activity.setContentView(parent)
        // Running the looper lays the view out, giving it the 200-px width that the half-width and
        // full-width outcomes below are measured against.
        shadowOf(Looper.getMainLooper()).idle()
        behavior = SwipeDismissBehavior(parent)
        // Every dismissed view is recorded, so the tests can check the listener fired exactly once
        // or not at all.
        behavior.listener = SwipeDismissBehavior.OnDismissListener { dismissed.add(it) }
    }

    /** Presses the view's middle, moves by dx, then releases at once (fling) or after holding still. */
    private fun drag(dx: Float, fling: Boolean = false, whileHeld: () -> Unit = {}) {
        // All events share the down time as the gesture start. t advances to give each event its
        // own time, from which the release speed is judged.
        val down = SystemClock.uptimeMillis()
        var t = down
        fun send(action: Int, x: Float) = behavior.onTouchEvent(MotionEvent.obtain(down, t, action, x, 50f, 0))
        send(MotionEvent.ACTION_DOWN, 100f)
        t += 20; send(MotionEvent.ACTION_MOVE, 100f + dx)
        whileHeld()
        // Repeating the same position 500 ms later makes the release look stationary, so distance
        // alone decides the outcome. With fling set, the 20 ms move is the last one before
        // release.
        if (!fling) { t += 500; send(MotionEvent.ACTION_MOVE, 100f + dx) }
        send(MotionEvent.ACTION_UP, 100f + dx)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun draggedPastHalfItsWidthSettlesOffAndIsDismissed() {
        // 120 px is past half of the 200-px width, so the view slides to left 200 and fades to
        // alpha 0.
        drag(120f)
        assertEquals(200, view.left)
        assertEquals(0f, view.alpha)
        assertEquals(listOf(view), dismissed)
    }

    @Test
    fun draggedPastItsFullWidthIsDismissedOnce() {
        // Dragging beyond the full width still settles at 200 and reports the view once.
        drag(250f)
        assertEquals(200, view.left)
        assertEquals(listOf(view), dismissed)
    }

    @Test
    fun shortDragFadesBetweenTheTwoDistancesAndSettlesBack() {
        behavior.alphaStartSwipeDistance = 0.1f
        behavior.alphaEndSwipeDistance = 0.6f
        // With fading from 10% to 60% of the width, 70 px of 200 is 35%, halfway between, so alpha
        // is 0.5 while held. On release it settles back.
        drag(-70f) { assertEquals(0.5f, view.alpha, 0.01f) }
        assertEquals(0, view.left)
        assertEquals(1f, view.alpha)
        assertEquals(emptyList<View>(), dismissed)
    }

    @Test
    fun endOnlyModeClampsAndIgnoresFlingsTowardTheStart() {
        // With direction 0, a drag toward the start is clamped at left 0 and a short fling that
        // way does nothing. A 30-px fling toward the end dismisses, though it is far short of half
        // the width.
        behavior.swipeDirection = 0
        drag(-150f) { assertEquals(0, view.left) }
        drag(-30f, fling = true)
        assertEquals(0, view.left)
        assertEquals(emptyList<View>(), dismissed)
        drag(30f, fling = true)
        assertEquals(200, view.left)
        assertEquals(listOf(view), dismissed)
    }
}
