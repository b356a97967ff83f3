/*
 * Returns a value picked by kind: 0 touches the shared sentinel and returns Unit, 1 or 2 a new
 * false state, others the last transcript.
 */
package app.keyboard

import androidx.compose.runtime.mutableStateOf
import app.util.NoArgAction
import com.belnevex.voice.audio.WalkTalkState

class ActionSupplier(private val kind: Int) : NoArgAction {
  override fun invoke(): Any? = when (kind) {
    0 -> {
      DictationBarView.sentinel
      Unit
    }
    1 -> mutableStateOf(false)
    2 -> mutableStateOf(false)
    else -> WalkTalkState.lastTranscript
  }
}
