/*
 * Builds the keyboard's dictation bar in code: a tappable transcript strip above a row with
 * settings, a RAW/CLEAN mode chip, two hold-to-talk mics around a waveform, delete and switch
 * keys, and a floating Use cleaned button. Three property setters repaint: mode redraws the chip,
 * state recolors the mic rings and toggles the waveform, and micEnabled dims the mics and shows
 * their close marks. Touches on the mics and on delete go through KeyTouchListener. Taps call back
 * into the input method service.
 */
package app.keyboard

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.BoundAction
import app.util.HoldTimer
import app.util.NoArgAction
import app.util.SharedSentinel
import app.util.TapTimeoutConfig
import com.belnevex.voice.R
import com.belnevex.voice.ime.BidetImeService

/**
 * ims is the view context and also receives the settings and mode callbacks. ime receives the
 * other callbacks.
 */
class DictationBarView(ims: BidetImeService, val ime: BidetImeService) : FrameLayout(ims) {
  /**
   * Filled by createMicButton with one entry per mic, so after init each of these three lists
   * holds two views, left first. updateVisuals and micEnabled walk them.
   */
  val micRings = ArrayList<View>()
  val micIcons = ArrayList<ImageView>()
  val micDisabledIcons = ArrayList<ImageView>()
  val transcriptView = TextView(ims)
  val transcriptScroll = TranscriptScrollView(ims)
  val modeLabel = TextView(ims)
  val waveform = WaveformView(ims)
  /**
   * Window copied from the platform double-tap timeout, in milliseconds.
   */
  val tapTimeoutConfig = TapTimeoutConfig().apply { windowMs = ViewConfiguration.getDoubleTapTimeout().toLong() }
  val cleanedButton = TextView(ims)
  /**
   * These touch fields start as 0, null and a pointer id of -1. Nothing in this class changes
   * them.
   */
  var lastTouchTime = 0L
  var activeSide: MicSide? = null
  var touchState: TouchState? = null
  var holdTimer: HoldTimer? = null
  var pointerId = -1

  /**
   * The setter refreshes the chip on every assignment, even when the value is unchanged.
   */
  var mode: TextMode = TextMode.RAW
    set(newMode) {
      field = newMode
      updateModeLabel()
    }

  var state: RecognitionState = RecognitionState.IDLE
    set(newState) {
      field = newState
      updateVisuals()
    }

  /**
   * Turning the mic off also overwrites the transcript strip with a password notice. Turning it
   * back on leaves that text in place until the next status update.
   */
  var micEnabled: Boolean = true
    set(value) {
      field = value
      for (icon in micDisabledIcons) {
        icon.visibility = if (value) GONE else VISIBLE
      }
      for (view in micIcons) {
        view.alpha = if (value) 1f else 0.25f
      }
      if (!value) {
        setStatus("Password field — mic off")
      }
      updateVisuals()
    }

  /**
   * Ring color priority is disabled, then recording, then processing, else orange. For example, a
   * disabled mic while recording still gets ink2. Each call gives every ring a new transparent
   * oval with a stroke 4dp wide when not idle and 3dp when idle.
   */
  fun updateVisuals() {
    val active = when {
      !micEnabled -> context.getColor(R.color.bidet_ink2)
      state == RecognitionState.RECORDING -> context.getColor(R.color.bidet_rose)
      state == RecognitionState.PROCESSING -> context.getColor(R.color.bidet_warn)
      else -> context.getColor(R.color.bidet_orange)
    }
    val ringWidth = dp(if (state != RecognitionState.IDLE) 4 else 3)
    micRings.forEach { ring ->
      ring.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(context.getColor(android.R.color.transparent))
        setStroke(ringWidth, active)
      }
    }
    val showWaveform = state == RecognitionState.RECORDING
    waveform.recording = showWaveform
    if (!showWaveform) {
      waveform.invalidate()
    }
    // Levels are zeroed whenever not recording, so the next recording starts from flat bars.
    if (state != RecognitionState.RECORDING) {
      waveform.levels.fill(0f)
      waveform.invalidate()
    }
  }

  /**
   * Children are added before updateVisuals and setStatus run at the end. Otherwise the rings
   * would get no stroke and the strip would start empty.
   */
  init {
    setBackgroundColor(ims.getColor(R.color.bidet_bg))
    val root = LinearLayout(ims)
    root.orientation = LinearLayout.VERTICAL
    root.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    
    transcriptView.textSize = 15f
    transcriptView.setLineSpacing(dp(1).toFloat(), 1.05f)
    transcriptView.setTextColor(ims.getColor(R.color.bidet_ink))
    transcriptView.gravity = Gravity.TOP or Gravity.START
    transcriptView.setPadding(dp(14), dp(4), dp(14), dp(6))
    transcriptScroll.isVerticalScrollBarEnabled = false
    transcriptScroll.overScrollMode = View.OVER_SCROLL_NEVER
    transcriptScroll.isClickable = true
    transcriptScroll.contentDescription = "Dictation screen - double-tap to insert saved dictation"
    // A tap inserts the last saved dictation with its language in the status, or shows a hint when
    // there is none.
    transcriptScroll.setOnClickListener {
      val latest = ime.lastDictation
      if (latest == null) {
        ime.showHint("No saved dictation yet")
        setStatus("No saved dictation yet")
      } else {
        ime.deliverTranscript(latest.text, "Inserted saved dictation; language: ${latest.language}")
      }
    }
    transcriptScroll.setBackgroundColor(ims.getColor(R.color.bidet_panel))
    transcriptScroll.addView(transcriptView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // The strip has a fixed height of 54dp, and longer text scrolls inside it.
    root.addView(transcriptScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)))

    val controls = LinearLayout(ims)
    controls.orientation = LinearLayout.HORIZONTAL
    controls.gravity = Gravity.CENTER_VERTICAL
    controls.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56))

    controls.addView(createIconButton(R.drawable.ic_settings, "Bidet AI settings") { ims.openSettings() })

    modeLabel.textSize = 11f
    modeLabel.gravity = Gravity.CENTER
    modeLabel.setPadding(dp(8), dp(3), dp(8), dp(3))
    modeLabel.isClickable = true
    modeLabel.contentDescription = "Dictation mode — tap to switch RAW/CLEAN"
    modeLabel.setOnClickListener { ims.toggleDictationMode() }
    // Called directly because the property initializer does not go through the mode setter.
    updateModeLabel()
    controls.addView(modeLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(2) })

    controls.addView(createMicButton(MicSide.LEFT, "Hold left microphone to talk"))

    // Zero width with weight 1 gives the waveform whatever width the fixed-size buttons leave.
    controls.addView(waveform, LinearLayout.LayoutParams(0, dp(34), 1f).apply {
      gravity = Gravity.CENTER_VERTICAL
      marginStart = dp(6)
      marginEnd = dp(6)
    })

    controls.addView(createMicButton(MicSide.RIGHT, "Hold right microphone to talk"))

    // The click action is empty. Delete work happens through the touch listener with the bound
    // action.
    val deleteBtn = createIconButton(R.drawable.ic_backspace, "Delete") { }
    val deleteAction = BoundAction(4, this, deleteBtn)
    deleteBtn.setOnTouchListener(KeyTouchListener(this, deleteAction, 0))
    controls.addView(deleteBtn)
    val switchBtn = createIconButton(R.drawable.ic_switch, "Switch keyboard") { ime.switchToNextKeyboard() }
    // A long press opens the system input method picker and consumes the event, so no tap switch
    // follows.
    switchBtn.setOnLongClickListener {
      val iMgr = ime.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      iMgr.showInputMethodPicker()
      true
    }
    controls.addView(switchBtn)
    root.addView(controls)
    addView(root)

    cleanedButton.text = "✓ Use cleaned"
    cleanedButton.textSize = 12f
    cleanedButton.setTextColor(ims.getColor(R.color.bidet_bg))
    cleanedButton.gravity = Gravity.CENTER
    cleanedButton.setPadding(dp(10), dp(4), dp(10), dp(4))
    cleanedButton.background = GradientDrawable().apply {
      cornerRadius = dp(12).toFloat()
      setColor(ims.getColor(R.color.bidet_warn))
    }
    cleanedButton.isClickable = true
    cleanedButton.visibility = GONE
    cleanedButton.setOnClickListener {
      ime.commitDeferredCleaned()
    }
    // Added to the outer frame rather than the row, so it floats over the top-right corner of the
    // transcript strip.
    addView(cleanedButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP).apply {
      topMargin = dp(6)
      rightMargin = dp(8)
    })
    updateVisuals()
    setStatus(null)
  }

  /**
   * Truncates toward zero. At density 2.75, dp(3) is 8.25, which becomes 8 px.
   */
  fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * Every icon button is 46 by 56 dp with 10dp padding, no background and 0.85 alpha. The action
   * runs on click.
   */
  fun createIconButton(iconRes: Int, desc: String, action: NoArgAction): ImageButton {
    val btn = ImageButton(context)
    btn.setImageResource(iconRes)
    btn.contentDescription = desc
    btn.background = null
    btn.alpha = 0.85f
    btn.setPadding(dp(10), dp(10), dp(10), dp(10))
    btn.layoutParams = LinearLayout.LayoutParams(dp(46), dp(56))
    btn.setOnClickListener { action.invoke() }
    return btn
  }

  /**
   * Stacks a 48dp ring, a mic icon 6dp smaller and a hidden 22dp close mark, all centered. It
   * registers them in the lists so later state changes reach them, and sends touches to
   * KeyTouchListener with the side.
   */
  fun createMicButton(side: MicSide, desc: String): FrameLayout {
    val sizePx = dp(48)
    val ring = View(context)
    ring.layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
    val icon = ImageView(context)
    icon.layoutParams = FrameLayout.LayoutParams(sizePx - dp(6), sizePx - dp(6), Gravity.CENTER)
    icon.setImageResource(R.drawable.ic_mic)
    icon.scaleType = ImageView.ScaleType.FIT_CENTER
    icon.contentDescription = desc
    
    val disabledIcon = ImageView(context)
    disabledIcon.layoutParams = FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
    disabledIcon.setImageResource(R.drawable.ic_close)
    disabledIcon.visibility = GONE
    
    val holder = FrameLayout(context)
    holder.isClickable = true
    holder.addView(ring)
    holder.addView(icon)
    holder.addView(disabledIcon)
    holder.setOnTouchListener(KeyTouchListener(this, side, 1))
    
    micRings.add(ring)
    micIcons.add(icon)
    micDisabledIcons.add(disabledIcon)
    
    holder.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
      marginStart = dp(3)
      marginEnd = dp(3)
    }
    return holder
  }

  /**
   * CLEAN uses the warn color and RAW uses orange, for both the text and the 1dp outline.
   */
  fun updateModeLabel() {
    val cleanMode = mode == TextMode.CLEAN
    val text = if (cleanMode) "CLEAN" else "RAW"
    modeLabel.text = text
    val color = context.getColor(if (cleanMode) R.color.bidet_warn else R.color.bidet_orange)
    modeLabel.setTextColor(color)
    modeLabel.background = GradientDrawable().apply {
      cornerRadius = dp(10).toFloat()
      setStroke(dp(1), color)
      setColor(context.getColor(android.R.color.transparent))
    }
  }

  /**
   * Null restores the idle prompt. Every status line is shown at 0.92 alpha.
   */
  fun setStatus(message: String?) {
    setTranscript(message ?: "Hold either microphone and talk…", 0.92f)
  }

  fun setTranscript(message: CharSequence, alpha: Float) {
    transcriptView.alpha = alpha
    transcriptView.text = message
    // Scrolled twice, once on the next loop pass and again 16 ms later, so the bottom line stays
    // visible after the new text is measured.
    transcriptScroll.post { transcriptScroll.fullScroll(View.FOCUS_DOWN) }
    transcriptScroll.postDelayed({ transcriptScroll.fullScroll(View.FOCUS_DOWN) }, 16L)
  }

  override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
    // The bottom padding equals the navigation bar inset, so the controls sit above it. This
    // overload of getInsets needs API 30.
    setPadding(0, 0, 0, insets.getInsets(WindowInsets.Type.navigationBars()).bottom)
    return super.onApplyWindowInsets(insets)
  }
 companion object {
  /**
   * One instance shared by all bars. ActionSupplier kind 0 reads it.
   */
  val sentinel = SharedSentinel()
 }
}
