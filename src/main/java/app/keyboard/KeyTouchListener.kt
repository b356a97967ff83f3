/*
 * Handles touches for two kinds of key on a DictationBarView. Kind 0 is backspace: it deletes one
 * character on press and posts the repeat runnable after 350 ms until up or cancel. Any other kind
 * is a mic side. A press stores the side, pointer id and time on the bar and, when idle, starts
 * recording after 50 ms. A release from that pointer ends the hold or clears the status. Only one
 * side can be active at a time, because a press is ignored while activeSide is set.
 */
package app.keyboard

import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class KeyTouchListener(
    val owner: DictationBarView,
    val action: Any,
    val kind: Int
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                val holdDelete = action as Runnable
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        v.isPressed = true
                        // First backspace immediately
                        owner.ime.currentInputConnection?.deleteSurroundingText(1, 0)
                        // Then repeat after delay
                        v.postDelayed(holdDelete, 350L)
                        // Consuming ACTION_DOWN is what keeps the later up and cancel events
                        // coming to this listener.
                        return true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        v.isPressed = false
                        // Removing the posted runnable stops any pending repeat.
                        v.removeCallbacks(holdDelete)
                        return true
                    }

                    else -> return false
                }
            }

            else -> {
                val side = action as MicSide
                val ime = owner.ime

                // Only the pointer that pressed this side may release it.
                fun isActivePointer(event: MotionEvent): Boolean =
                    owner.activeSide === side &&
                        (event.actionMasked == MotionEvent.ACTION_CANCEL ||
                            event.getPointerId(event.actionIndex) == owner.pointerId)

                fun releaseDictationHold() {
                    owner.activeSide = null
                    owner.pointerId = -1
                    // held is the press length in ms, never below zero. For example, down at 1000
                    // and up at 1250 gives 250.
                    val held = (event.eventTime - owner.lastTouchTime).coerceAtLeast(0L)
                    // The press already stopped the recording; swallow this release.
                    if (ime.ignoreNextRelease) { ime.ignoreNextRelease = false; return }

                    // If the press's launch job is still stored, it is cancelled. A release within
                    // 300 ms, while idle and outside a secure field, starts recording; for
                    // example, held 250 does this. Otherwise the status is cleared.
                    val job = ime.recordJob
                    if (job != null) {
                        job.cancel()
                        ime.recordJob = null
                        if (held <= 300 && ime.state == ImeState.IDLE && !ime.secureField) ime.startRecording(true)
                        else ime.keyboardView?.setStatus(null)
                    } else if (ime.state == ImeState.REC_HOLD) {
                        ime.stopQuickCapture()
                    }
                }

                return when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // A press is ignored, but still consumed, when the mic is disabled or
                        // another side already holds it.
                        if (!owner.micEnabled || owner.activeSide != null) return true
                        owner.touchState?.invoke()
                        owner.cleanedButton.visibility = View.GONE
                        owner.activeSide = side
                        // pointerId stores the pressing pointer's id here; -1 means no
                        // pointer.
                        owner.pointerId = event.getPointerId(event.actionIndex)
                        owner.lastTouchTime = event.eventTime
                        // In a secure field the press still claims the side, but no recording
                        // starts.
                        if (ime.secureField) return true
                        when (ime.state) {
                            ImeState.IDLE -> {
                                // Any earlier job is cancelled before the new delayed start, so
                                // only one is stored at a time.
                                ime.recordJob?.cancel()
                                ime.recordJob = ime.scope.launch {
                                    delay(50L)
                                    ime.startRecording(true)
                                }
                            }
                            // During tap recording a press only claims the side; its release then
                            // goes through releaseDictationHold.
                            ImeState.REC_TAP -> Unit
                            ImeState.REC_HOLD -> {
                                // This press ends the hold recording, and ignoreNextRelease makes the
                                // coming release a no-op.
                                ime.ignoreNextRelease = true
                                ime.recordJob?.cancel()
                                ime.recordJob = null
                                ime.stopQuickCapture()
                            }
                            ImeState.PROCESSING -> ime.keyboardView?.setStatus("Still transcribing...")
                        }
                        true
                    }
                    // POINTER_UP is included so a lifted extra finger is checked; isActivePointer
                    // accepts only the pressing pointer or a cancel.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                        if (isActivePointer(event)) releaseDictationHold()
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
