package com.belnevex.voice.audio

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray

/**
 * Recordings (raw PCM16 mono at 16 kHz while capturing, WAV once finalized) live under
 * filesDir/recordings; saved transcripts are kept as a JSON array in filesDir/saved_transcripts.json.
 */
object RecordingStore {
    private const val SAMPLE_RATE = 16000

    /** Capture files still being written. */
    private val activeCaptures = mutableSetOf<String>()

    /** A transcript kept for the app screen. */
    data class SavedDraft(val text: String)

    /** A new, empty raw capture file, marked active until [markCaptureInactive]. */
    fun newCaptureFile(context: Context): File {
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        val file = File(dir, "capture-${System.currentTimeMillis()}.pcm")
        file.createNewFile()
        synchronized(activeCaptures) { activeCaptures.add(file.path) }
        return file
    }

    fun markCaptureInactive(file: File) {
        synchronized(activeCaptures) { activeCaptures.remove(file.path) }
    }

    /** Bytes still free where recordings are written. */
    fun freeBytes(context: Context): Long = context.filesDir.usableSpace

    /** The raw capture holds at least one whole 16-bit sample. */
    fun hasAudioPayload(file: File): Boolean = file.length() >= 2

    fun discardRecording(file: File) {
        file.delete()
    }

    /** 44-byte RIFF header for [dataBytes] of PCM16 mono at 16 kHz. */
    private fun wavHeader(dataBytes: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes.toInt())
            .array()

    /** 16 kHz mono 16-bit WAV holding [pcm]. */
    fun wavBytes(pcm: ByteArray): ByteArray = wavHeader(pcm.size.toLong()) + pcm

    /** Writes the raw PCM of [raw] into a WAV of the same name next to it, then deletes [raw]. */
    fun finalizeWav(raw: File): File {
        val wav = File(raw.parentFile, raw.nameWithoutExtension + ".wav")
        BufferedOutputStream(FileOutputStream(wav)).use { out ->
            out.write(wavHeader(raw.length()))
            raw.inputStream().use { it.copyTo(out) }
        }
        raw.delete()
        return wav
    }

    private fun draftsFile(context: Context) = File(context.filesDir, "saved_transcripts.json")

    /** Keeps [text] as a saved transcript. */
    @Synchronized
    fun saveDraft(context: Context, text: String): SavedDraft {
        val file = draftsFile(context)
        val all = if (file.exists()) JSONArray(file.readText()) else JSONArray()
        file.writeText(all.put(text).toString())
        return SavedDraft(text)
    }

    /** The saved transcripts, newest first. */
    @Synchronized
    fun savedDrafts(context: Context): List<SavedDraft> {
        val file = draftsFile(context)
        if (!file.exists()) return emptyList()
        val all = JSONArray(file.readText())
        return (all.length() - 1 downTo 0).map { SavedDraft(all.getString(it)) }
    }
}
