package app.keyboard

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView
import kotlin.math.abs

/** The bar's scrolling transcript area: a drag scrolls it, and a tap (a touch without a drag) clicks it. */
class TranscriptScrollView(context: Context) : ScrollView(context) {
  private var downY = 0f
  private var tapping = false

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    val handled = super.onTouchEvent(ev)
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> { downY = ev.y; tapping = true }
      MotionEvent.ACTION_MOVE -> if (abs(ev.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) tapping = false
      MotionEvent.ACTION_UP -> if (tapping) { tapping = false; performClick() }
      MotionEvent.ACTION_CANCEL -> tapping = false
    }
    return handled
  }
}
