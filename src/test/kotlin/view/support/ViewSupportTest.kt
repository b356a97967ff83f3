/*
 * Checks, under Robolectric, what AttachStateListener tears down for each integer kind when its
 * view leaves the window, and how ViewOutlineState turns a Compose outline into a platform Outline
 * and a clip. The attach tests all go through attachDetach, which registers the listener before
 * adding the view to root. The outline test goes through resolve, which records the clip drawn on
 * a canvas without drawing. Its results are checked with the bounds and covers path helpers. JUnit
 * builds a new instance for each test method, so every test gets its own activity and root.
 */
package view.support

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Outline as ComposeOutline
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewSupportTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    /** Adds [v], listened to by a [kind] listener of [target], to the window, runs [between], removes it. */
    private fun attachDetach(v: View, target: Any, kind: Int, between: () -> Unit = {}) {
        // The listener must be registered before addView so that it sees the attach as well as the
        // detach; [between] runs while the view is attached.
        v.addOnAttachStateChangeListener(AttachStateListener(target, kind))
        root.addView(v)
        between()
        root.removeView(v)
    }

    @Test
    fun attachStateListenerKinds() {
        // Kind 0: accessibility listeners live only while attached; a queued callback is dropped on detach.
        val am = activity.getSystemService(AccessibilityManager::class.java)!!
        val seen = mutableListOf<String>()
        val v = View(activity)
        // The state listener records "a" and the enabled flag, the touch-exploration listener
        // records "t" and its flag, and the posted callback records "K".
        val st = AccessibilityHelper(am, { seen += "a$it" }, { seen += "t$it" }, v) { seen += "K" }
        attachDetach(v, st, 0) {
            shadowOf(am).setEnabled(true)
            shadowOf(am).setTouchExplorationEnabled(true)
            v.postDelayed(st.callback, 100)
        }
        // These changes come after detach, so "afalse" or "tfalse" would only appear if a listener
        // was still registered. Idling one second would run the 100 ms callback if it were still
        // queued. The expected list therefore proves all three were removed.
        shadowOf(am).setEnabled(false)
        shadowOf(am).setTouchExplorationEnabled(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("atrue", "ttrue"), seen)

        // Kind 2: the job is cancelled on detach.
        val job = Job()
        attachDetach(View(activity), job, 2)
        assertTrue(job.isCancelled)

        // Kinds 3 and 4: the layout listener goes, from a dead observer (swapped for the live one) or a live one.
        val hits = IntArray(2)
        val ls = List(2) { i -> OnGlobalLayoutListener { hits[i]++ } }
        val v3 = View(activity)
        // A detached view's observer is temporary: on attach it is merged into the window's
        // observer and killed, which the assertFalse below checks. Kind 3 must therefore reach the
        // live observer to remove ls[0].
        val early = v3.viewTreeObserver.apply { addOnGlobalLayoutListener(ls[0]) }
        attachDetach(v3, CascadingMenuPopup(early, ls[0]), 3) { assertFalse(early.isAlive) }
        val live = root.viewTreeObserver.apply { addOnGlobalLayoutListener(ls[1]) }
        attachDetach(View(activity), StandardMenuPopup(live, ls[1]), 4)
        // Adding and removing views can run layout passes that hit both listeners, so the counts
        // are reset before the manual dispatch. Zero hits after it means both listeners are gone.
        hits.fill(0)
        live.dispatchOnGlobalLayout()
        assertArrayEquals(intArrayOf(0, 0), hits)
    }

    @Test
    fun compositionDisposedOnDetachUnlessPooled() {
        for (pooled in listOf(false, true)) {
            // The test expects a true tag under this key on the parent to keep the composition
            // alive on detach.
            val parent = FrameLayout(activity).apply { if (pooled) setTag(2131230821, true) }
            val host = CompositionHostView(activity)
            var disposed = 0
            host.composition = Composition { disposed++ }
            parent.addView(host)
            // The listener sits on the parent, with the child host as its target. Expected
            // outcomes: unpooled means one dispose and a null composition; pooled means neither.
            attachDetach(parent, host, 1)
            assertEquals(if (pooled) 0 else 1, disposed)
            assertEquals(pooled, host.composition != null)
        }
    }

    /** Resolves [shape] at [size] and draws it; returns the outline and the clip drawing asked for. */
    private fun resolve(shape: ComposeOutline, size: Size = Size(20f, 10f)): Pair<Outline, Any?> {
        val st = ViewOutlineState()
        // The 20x10 default size is the box the roundRect shapes below fill.
        st.updateShape(shape, 1f, true, 0f, size)
        var clip: Any? = null
        // Each override keeps the last clip it was asked for and reports success. The 40x40 bitmap
        // only has to exist for the canvas.
        val canvas = object : Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
            override fun clipPath(path: Path, op: Region.Op) = true.also { clip = path }
            override fun clipRect(l: Float, t: Float, r: Float, b: Float, op: Region.Op) = true.also { clip = RectF(l, t, r, b) }
        }
        val outline = st.getOutline()!!
        st.draw(androidx.compose.ui.graphics.Canvas(canvas))
        return outline to clip
    }

    /**
     * With exact = true, the bounds follow the curves, not only the control points.
     */
    private fun Path.bounds() = RectF().also { computeBounds(it, true) }

    /** True when the path covers the 1x1 square at ([x], [y]). */
    private fun Path.covers(x: Float, y: Float) =
        !Path().apply { addRect(x, y, x + 1, y + 1, Path.Direction.CW); op(this@covers, Path.Op.INTERSECT) }.bounds().isEmpty

    /**
     * Shapes a 20x10 box with top-left radius [tl] and radius [rest] on the other three corners.
     */
    private fun roundRect(tl: Float, rest: Float) =
        ComposeOutline.Rounded(RoundRect(0f, 0f, 20f, 10f, CornerRadius(tl, tl), CornerRadius(rest, rest), CornerRadius(rest, rest), CornerRadius(rest, rest)))

    @Test
    fun outlineAndClipPerShape() {
        val r = Rect()
        // This rectangle reaches y = 22, beyond the 10 high size, and the outline and clipRect are
        // expected to keep it as given.
        val (rect, rectClip) = resolve(ComposeOutline.Rectangle(androidx.compose.ui.geometry.Rect(1f, 2f, 11f, 22f)))
        assertTrue(rect.getRect(r))
        assertEquals(Rect(1, 2, 11, 22), r)
        assertEquals(RectF(1f, 2f, 11f, 22f), rectClip)

        val (round, roundClip) = resolve(roundRect(4f, 4f))
        assertTrue(round.getRect(r))
        assertEquals(Rect(0, 0, 20, 10), r)
        assertEquals(4f, round.radius)
        roundClip as Path
        assertEquals(RectF(0f, 0f, 20f, 10f), roundClip.bounds())
        assertFalse(roundClip.covers(0f, 0f))
        assertTrue(roundClip.covers(9f, 0f))

        // Unequal corners need a path: square top left, round elsewhere.
        val (mixed, mixedClip) = resolve(roundRect(0f, 6f))
        assertEquals(RectF(0f, 0f, 20f, 10f), mixed.mPath.bounds())
        mixedClip as Path
        assertTrue(mixedClip.covers(0f, 0f))
        assertFalse(mixedClip.covers(19f, 9f))

        val triangle = Path().apply { moveTo(0f, 0f); lineTo(8f, 0f); lineTo(0f, 8f); close() }
        val (generic, genericClip) = resolve(ComposeOutline.Generic(AndroidPath(triangle)))
        assertEquals(RectF(0f, 0f, 8f, 8f), generic.mPath.bounds())
        // The clip must be the very Path object that was wrapped, not a copy.
        assertSame(triangle, genericClip)

        // A zero-width size is expected to give an empty outline even for a non-empty path.
        assertTrue(resolve(ComposeOutline.Generic(AndroidPath(triangle)), Size(0f, 10f)).first.isEmpty)
    }
}
