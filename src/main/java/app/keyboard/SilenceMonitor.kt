/*
 * Polls every 400 ms during recording and compares the time since recordStartedAt with two limits.
 * From thresholdMs it beeps once and shows a countdown. At maxMs it calls stopQuickCapture and
 * exits. silenceWarned latches the warning so it fires only once. The latch is cleared, and the
 * view is set back to RECORDING, if elapsed falls below thresholdMs again.
 */
package app.keyboard

import android.media.ToneGenerator
import android.os.SystemClock
import android.util.Log
import com.belnevex.voice.ime.BidetImeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun silenceMonitor(scope: CoroutineScope, service: BidetImeService, thresholdMs: Int, maxMs: Int) {
    while (scope.isActive) {
        if (!service.recorderSession.recording) return
        val elapsed = android.os.SystemClock.elapsedRealtime() - service.recordStartedAt
        if (elapsed < thresholdMs) {
            // Recovered: reset latch.
            if (service.silenceWarned) {
                service.silenceWarned = false
                service.keyboardView?.state = RecognitionState.RECORDING
            }
        } else if (elapsed >= thresholdMs && elapsed < maxMs) {
            if (!service.silenceWarned) {
                service.silenceWarned = true
                // Warning beep before the silence auto-stop.
                try {
                    // The ToneGenerator is created once and cached on the service, and a failure
                    // only logs.
                    val generator = service.toneGenerator ?: ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 80).also { service.toneGenerator = it }
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                } catch (e: Exception) {
                    Log.w("BidetImeService", "Warning beep failed", e)
                }
                // Whole seconds left, at least 1: maxMs 15,000 and elapsed 10,400 give 4.
                val remaining = ((maxMs - elapsed) / 1000).coerceAtLeast(1)
                service.keyboardView?.setStatus("Still there? Auto-stops in ${remaining}s — keep talking")
            }
        } else { // elapsed >= maxMs → silence timeout
            Log.i("BidetImeService", "Silence auto-stop at ${elapsed}ms")
            service.stopQuickCapture()
            return
        }
        delay(400)
    }
}
