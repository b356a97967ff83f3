/*
 * Exercises ImeAudioRecorder against ShadowAudioRecord sources that play espeak-ng speech.
 * speechPcm builds the audio with two external processes, and feed installs a source that hands
 * the PCM out in read-sized slices, then returns 0 or blocks on a latch. The tests cover
 * finalizing a capture to WAV and keeping the newest audio in the ring buffer, a single owner for
 * the microphone and the discarding of empty captures, and a stuck read that leaves the raw PCM as
 * Recoverable.
 */
package com.belnevex.voice.audio

import app.keyboard.Discarded
import app.keyboard.Finalized
import app.keyboard.ImeAudioRecorder
import app.keyboard.Recoverable
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

/** 16 kHz mono PCM16 of [text] spoken by espeak-ng. */
internal fun speechPcm(text: String): ByteArray {
    val dir = File(System.getProperty("java.io.tmpdir"))
    val wav = File.createTempFile("speech", ".wav", dir)
    val raw = File.createTempFile("speech", ".raw", dir)
    // espeak-ng writes a WAV at speed 140, and sox converts it to 16 kHz mono signed 16-bit
    // headerless PCM; each process must exit with 0 or the assertion fails the test.
    for (cmd in listOf(
        listOf("espeak-ng", "-s", "140", "-w", wav.path, text),
        listOf("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path),
    )) assertEquals(0, ProcessBuilder(cmd).inheritIO().start().waitFor())
    // Both temp files are deleted once the raw bytes have been read.
    return raw.readBytes().also { wav.delete(); raw.delete() }
}

@RunWith(RobolectricTestRunner::class)
class ImeAudioRecorderTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The microphone plays [pcm], then delivers nothing (or hangs in read until [hang] opens). */
    private fun feed(pcm: ByteArray, hang: CountDownLatch? = null) {
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    // n is the number of PCM bytes still left for this read, capped at the
                    // requested size; once pos reaches the end it is 0.
                    val n = minOf(size, pcm.size - pos)
                    // While the latch is still closed and no data is left, the read blocks here,
                    // so the caller stays stuck inside read; runCatching swallows an interrupt and
                    // the loop waits again.
                    while (n <= 0 && (hang?.count ?: 0) > 0) runCatching { hang!!.await() }
                    // Without a latch, an exhausted source sleeps 2 ms and reports 0 bytes instead
                    // of spinning.
                    if (n <= 0) Thread.sleep(2) else System.arraycopy(pcm, pos, b, off, n)
                    pos += maxOf(n, 0)
                    return maxOf(n, 0)
                }
            }
        }
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun captureBecomesWavAndRingKeepsNewestThirtySeconds() {
        val pcm = speechPcm((1..70).joinToString(" "))
        // More than 35 s of speech, so a ring that keeps the newest thirty seconds must have
        // wrapped.
        assertTrue(pcm.size > 35 * ImeAudioRecorder.BYTES_PER_SECOND)
        feed(pcm)
        val levels = mutableListOf<Int>()
        val rec = ImeAudioRecorder(context)
        assertTrue(rec.start { synchronized(levels) { levels.add(it) } })
        // Waits at most 2000 × 5 ms = 10 s for the whole clip to be captured.
        repeat(2000) { if (rec.bytesCaptured < pcm.size) Thread.sleep(5) }

        // ringPos counts all bytes written, so ringPos modulo the buffer size is the index of the
        // oldest byte; the two slices put the ring back into time order before it is compared with
        // the end of the clip.
        val ring = synchronized(rec.ringLock) {
            val at = (rec.ringPos % rec.ringBuffer.size).toInt()
            rec.ringBuffer.copyOfRange(at, rec.ringBuffer.size) + rec.ringBuffer.copyOfRange(0, at)
        }
        assertArrayEquals(pcm.copyOfRange(pcm.size - ring.size, pcm.size), ring)
        val result = rec.stopAndFinalize(false) as Finalized
        assertArrayEquals(RecordingStore.wavBytes(pcm), result.wavFile.readBytes())
        // espeak speech peaks near 16 % of full scale per chunk.
        assertTrue(synchronized(levels) { levels.max() } in 10..40)
    }

    @Test
    fun emptyCaptureIsDiscardedAndMicHasOneOwner() {
        feed(ByteArray(0))
        val first = ImeAudioRecorder(context)
        val second = ImeAudioRecorder(context)
        assertTrue(first.start {})
        // While first owns the microphone, second.start fails and sets lastError; after first
        // stops, second can start.
        assertFalse(second.start {})
        assertNotNull(second.lastError)
        val file = first.activeFile!!
        // A capture with no audio comes back as Discarded, and its file is deleted.
        assertEquals(Discarded(file), first.stopAndFinalize(false))
        assertFalse(file.exists())
        assertTrue(second.start {})
        second.stopAndFinalize(false)
    }

    @Test
    fun stuckCaptureKeepsRawAudioForRecovery() {
        val pcm = speechPcm("hello world")
        val hang = CountDownLatch(1)
        feed(pcm, hang)
        val rec = ImeAudioRecorder(context)
        assertTrue(rec.start {})
        repeat(2000) { if (rec.bytesCaptured < pcm.size) Thread.sleep(5) }
        // Stopping while the source is still blocked in read gives Recoverable with the raw PCM;
        // the latch opens only afterwards, which lets the blocked read return.
        val result = rec.stopAndFinalize(false)
        hang.countDown()
        assertArrayEquals(pcm, (result as Recoverable).pcmFile.readBytes())
    }
}
