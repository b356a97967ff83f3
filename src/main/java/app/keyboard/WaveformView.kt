/*
 * Draws 28 vertically centered rounded bars, one per level entry, and only while recording.
 */
package app.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.belnevex.voice.R
import com.belnevex.voice.ime.BidetImeService

class WaveformView(ims: BidetImeService) : View(ims) {

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ims.getColor(R.color.bidet_orange); alpha = 200 }
  val levels = FloatArray(28)
  var recording = false

  override fun onDraw(canvas: Canvas) {
    if (!recording) return
    val w = width.toFloat()
    val h = height.toFloat()
    // Bars split the width evenly, and each stroke fills 60% of its slot.
    val barWidth = w / 28
    val strokeWidth = barWidth * 0.6f
    for (i in 0 until 28) {
      // Each bar is at least 4 px tall. Level 1 on a 34 px view gives 30 + 4 = 34 px, the full
      // height.
      val amp = (levels[i] * (h - 4f)).coerceAtLeast(0f) + 4f
      val cx = i * barWidth + barWidth / 2f
      canvas.drawRoundRect((cx - strokeWidth / 2), (h - amp) / 2, (cx + strokeWidth / 2), (amp + h) / 2, strokeWidth / 2, strokeWidth / 2, paint)
    }
  }
}
