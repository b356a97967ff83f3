package app.keyboard

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.belnevex.voice.audio.RecordingCoordinator
import com.belnevex.voice.audio.RecordingLease
import com.belnevex.voice.audio.RecordingStore
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt

/**
 * IME-side PCM recorder: chunk capture is spooled to a raw file that is
 * finalized into a WAV, and the most recent audio is kept in an in-memory
 * ring buffer.
 */
internal class ImeAudioRecorder(val context: Context) {

    /**
     * Cleared by stopAndFinalize so the capture loop exits; volatile so other threads see the
     * change.
     */
    @Volatile var recording: Boolean = false
    var audioRecord: AudioRecord? = null
    var captureThread: Thread? = null
    var rawOutput: BufferedOutputStream? = null

    @Volatile var activeFile: File? = null
    @Volatile var bytesCaptured: Long = 0

    var lease: RecordingLease? = null

    // In-memory ring buffer (PCM16 mono, fixed size).
    val ringBuffer = ByteArray(RING_BYTES)
    /**
     * Running total of bytes written, never wrapped; the write index is ringPos modulo ring size.
     * Read under ringLock.
     */
    var ringPos = 0L
    val ringLock = Any()

    @Volatile var lastError: String? = null

    /**
     * Takes the microphone lease, opens a new capture file and starts the capture thread, which
     * spools each chunk to the file and the ring and reports its RMS level (percent of full
     * scale) to [onLevel]. On failure everything taken is released, lastError is set and false
     * is returned.
     */
    fun start(onLevel: (Int) -> Unit): Boolean {
        val newLease = RecordingCoordinator.acquire("ime")
        if (newLease == null) {
            lastError = "Microphone is in use"
            return false
        }
        lease = newLease
        var record: AudioRecord? = null
        try {
            val file = RecordingStore.newCaptureFile(context)
            activeFile = file
            val out = BufferedOutputStream(FileOutputStream(file))
            rawOutput = out
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minBuffer > 0) { "Unsupported recording format" }
            val bufferSize = minBuffer * 2
            val rec = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
            )
            record = rec
            check(rec.state == AudioRecord.STATE_INITIALIZED) { "Microphone could not be opened" }
            rec.startRecording()
            audioRecord = rec
            bytesCaptured = 0
            synchronized(ringLock) { ringPos = 0L }
            recording = true
            val thread = Thread({
                val chunk = ByteArray(minBuffer)
                while (recording) {
                    // A negative count means the recorder failed or was released.
                    val n = rec.read(chunk, 0, chunk.size)
                    if (n < 0) break
                    if (n == 0) continue
                    try {
                        out.write(chunk, 0, n)
                    } catch (_: Exception) {
                        break
                    }
                    synchronized(ringLock) {
                        var done = 0
                        while (done < n) {
                            val at = ((ringPos + done) % ringBuffer.size).toInt()
                            val len = minOf(n - done, ringBuffer.size - at)
                            System.arraycopy(chunk, done, ringBuffer, at, len)
                            done += len
                        }
                        ringPos += n
                    }
                    bytesCaptured += n
                    var sum = 0.0
                    for (i in 0 until n / 2) {
                        val sample = (chunk[2 * i + 1].toInt() shl 8) or (chunk[2 * i].toInt() and 0xff)
                        sum += sample.toDouble() * sample
                    }
                    val rms = if (n >= 2) sqrt(sum / (n / 2)) else 0.0
                    onLevel((rms * 100 / 32768).toInt().coerceIn(0, 100))
                }
            }, "ImeAudioRecorder")
            captureThread = thread
            thread.start()
            return true
        } catch (e: Exception) {
            lastError = "Microphone unavailable: ${e.message}"
            recording = false
            captureThread = null
            record?.release()
            audioRecord = null
            closeRawOutput()
            activeFile?.let { RecordingStore.discardRecording(it) }
            releaseActiveCapture()
            return false
        }
    }

    /** Drops the active capture file and frees its microphone lease. */
    fun releaseActiveCapture() {
        val file = activeFile
        if (file != null) RecordingStore.markCaptureInactive(file)
        activeFile = null
        val heldLease = lease
        lease = null
        if (heldLease != null) RecordingCoordinator.release(heldLease)
    }

    /** Stop chunk capture and finalize the WAV for the pill/transcription. */
    fun stopAndFinalize(captureFullDurationForRecovery: Boolean): CaptureResult {
        val file = activeFile
        val retainedLease = lease
        // With no recording running and no file, there is nothing to stop or finalize.
        if (!recording && file == null) return EmptyCapture
        val thread = captureThread
        val record = audioRecord
        val outcome: StopOutcome
        // No thread or recorder is left to stop, so the stop sequence is skipped.
        if (!recording && thread == null && record == null) {
            outcome = StopOutcome.IDLE
        } else {
            var forcedAudioRecordRelease = false
            // The flag is cleared first so the loop exits once the blocked read returns.
            recording = false
            try {
                // stop() throws IllegalStateException on an uninitialized recorder; that is
                // ignored because shutdown continues either way.
                record?.stop()
            } catch (_: IllegalStateException) {
            }
            thread?.join(STOP_JOIN_TIMEOUT_MS)
            if (thread != null && thread.isAlive) {
                // AudioRecord.stop() did not end the blocked read. Release the
                // native recorder so read() fails.
                Log.w(
                    "ImeAudioRecorder",
                    "IME capture thread still blocked after AudioRecord.stop(); releasing recorder",
                )
                record?.release()
                audioRecord = null
                thread.interrupt()
                thread.join(FORCE_STOP_JOIN_TIMEOUT_MS)
                forcedAudioRecordRelease = true
            }
            // If the release itself stalls, flush+close our own output so the
            // raw PCM written so far is kept.
            if (thread != null && thread.isAlive) {
                closeRawOutput()
                thread.interrupt()
                thread.join(RAW_OUTPUT_CLOSE_JOIN_TIMEOUT_MS)
                lastError = "Recorder shutdown timed out; raw capture closed and preserved"
                Log.e("ImeAudioRecorder", lastError!!)
            }
            // A thread that is still alive keeps its reference.
            if (thread == null || !thread.isAlive) captureThread = null
            // The recorder is released here only if the forced path above did not already drop it.
            if (audioRecord != null) {
                record?.release()
                audioRecord = null
            }
            outcome = if (forcedAudioRecordRelease) StopOutcome.FORCED_SAFE else StopOutcome.CLEAN
        }
        // Output is always closed before the payload check, so the check sees every byte written.
        closeRawOutput()
        if (file != null) RecordingStore.markCaptureInactive(file)
        activeFile = null
        lease = null
        if (file != null && file.exists()) {
            if (!RecordingStore.hasAudioPayload(file)) {
                RecordingStore.discardRecording(file)
                if (retainedLease != null) RecordingCoordinator.release(retainedLease)
                return Discarded(file)
            }
            // After a forced or uncertain stop the audio may be cut short, so the raw file is kept
            // instead of finalized.
            if (outcome != StopOutcome.CLEAN) {
                if (retainedLease != null) RecordingCoordinator.release(retainedLease)
                return Recoverable(file, "Recorder shutdown was uncertain; raw audio was closed and preserved")
            }
            return try {
                val wav = RecordingStore.finalizeWav(file)
                // With full-duration recovery the lease passes to the caller in Finalized;
                // otherwise it is released here.
                val transferredLease = retainedLease.takeIf { captureFullDurationForRecovery }
                if (!captureFullDurationForRecovery && retainedLease != null) RecordingCoordinator.release(retainedLease)
                Finalized(wav, transferredLease)
            } catch (e: Exception) {
                lastError = "Finalize failed: ${e.message}"
                if (retainedLease != null) RecordingCoordinator.release(retainedLease)
                Recoverable(file, lastError!!)
            }
        }
        // The file is missing, so nothing is kept, but the lease is still released.
        if (retainedLease != null) RecordingCoordinator.release(retainedLease)
        return Discarded(file)
    }

    /**
     * Flush and close errors are ignored, so rawOutput is cleared even for a broken stream.
     */
    fun closeRawOutput() {
        rawOutput?.let { out ->
            try {
                out.flush()
            } catch (_: Exception) {
            }
            try {
                out.close()
            } catch (_: Exception) {
            }
        }
        rawOutput = null
    }

    // ----- Shared constants -------------------------------------------------

    companion object {
        const val SAMPLE_RATE = 16000

        /** Wait for the capture thread after AudioRecord.stop(). */
        private const val STOP_JOIN_TIMEOUT_MS = 2_000L

        /**
         * AudioRecord.stop() did not unblock the read — release the
         * recorder (read must then fail) and give it one more bounded
         * interval before closing raw output as the last measure.
         */
        private const val FORCE_STOP_JOIN_TIMEOUT_MS = 1_000L

        /** Join after closing the raw output of a still-blocked thread. */
        private const val RAW_OUTPUT_CLOSE_JOIN_TIMEOUT_MS = 500L

        /**
         * 16-bit mono uses 2 bytes per sample, which gives 32000 bytes per second.
         */
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2

        // The ring holds the most recent 30 s of PCM16 mono.
        private val RING_BYTES = 30 * BYTES_PER_SECOND
    }
}
