/*
 * Shows rolling partial transcripts while the IME records. After 10 s, each tick derives elapsed
 * time from bytesCaptured, copies the newest ring audio under ringLock, wraps it as WAV and
 * transcribes it on the IO dispatcher. The loop ends when recording stops, capture reaches 30 s,
 * the ring is empty, or two transcriptions in a row fail.
 */
package app.keyboard

import android.os.SystemClock
import android.util.Log
import app.stt.SttParams
import app.stt.transcribeWav
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.ime.BidetImeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun partialTranscriber(scope: CoroutineScope, service: BidetImeService, sessionId: String) {
    var errors = 0
    delay(10_000)
    while (scope.isActive) {
        val session = service.recorderSession
        if (!session.recording) return
        // At 32,000 bytes per second, 64,000 bytes gives 2,000 ms.
        val elapsedMs = session.bytesCaptured * 1000L / ImeAudioRecorder.BYTES_PER_SECOND
        if (elapsedMs >= 30_000) {
            Log.i("BidetImeService", "Live partials paused for long capture (${elapsedMs}ms)")
            return
        }
        // Before 4 s, or while the keyboard is hidden, it only polls every 500 ms.
        val showingKeyboard = service.isInputViewShown && elapsedMs >= 4_000
        if (!showingKeyboard) {
            delay(500)
            continue
        }
        // Copy at most the newest 28 s out of the ring, oldest byte first.
        val samples = synchronized(session.ringLock) {
            val available = minOf(session.ringPos, session.ringBuffer.size.toLong())
            if (available <= 0L) {
                null
            } else {
                val want = minOf(available, 28L * ImeAudioRecorder.BYTES_PER_SECOND)
                // Rounds down to whole 16-bit samples.
                val alignedWant = want - want % 2
                if (alignedWant <= 0L) {
                    null
                } else {
                    val pcm = ByteArray(alignedWant.toInt())
                    // Start of the oldest wanted byte: with ringPos 1,200,000 and the 960,000-byte
                    // ring, (1,200,000 − 896,000) % 960,000 = 304,000, and the index wraps to 0 at
                    // the end.
                    var read = ((session.ringPos - alignedWant) % session.ringBuffer.size).toInt()
                    for (i in pcm.indices) {
                        pcm[i] = session.ringBuffer[read]
                        read += 1
                        if (read == session.ringBuffer.size) read = 0
                    }
                    pcm
                }
            }
        }
        val snapshot = samples?.let { RecordingStore.wavBytes(it) } ?: return
        val tickStarted = android.os.SystemClock.elapsedRealtime()
        // This is only true between 28 s and 30 s, when the start is cut off, so the text gets a
        // leading ellipsis.
        val snapshotWasTrimmed = elapsedMs > 28_000
        try {
            val params = SttParams(sessionId)
            val text = withContext(Dispatchers.IO) { transcribeWav(null, snapshot, params) }.text
            errors = 0
            // Recording is checked again because it may have stopped during the transcription.
            if (scope.isActive && service.recorderSession.recording && !text.isBlank()) {
                service.keyboardView?.let { kb ->
                    val display = if (snapshotWasTrimmed) "…$text" else text
                    if (!display.isBlank()) kb.setTranscript(display, 0.6f)
                }
            }
        } catch (e: Exception) {
            errors++
            Log.w("BidetImeService", "Partial transcription failed ($errors)", e)
            if (errors >= 2) return
        }
        val spent = android.os.SystemClock.elapsedRealtime() - tickStarted
        // Keeps ticks about 10 s apart, measured from each tick's start, and never waits less than
        // 250 ms.
        delay((10_000 - spent).coerceAtLeast(250))
    }
}
