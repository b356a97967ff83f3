package app.stt

import android.content.Context
import cloud.GeminiStt
import cloud.GroqStt
import cloud.SttResult
import config.ApiKeyStore
import config.TranscriptionProvider

/** The dictation session a live partial transcription belongs to. */
class SttParams(val sessionId: String) {
    companion object {
        /** Set by the keyboard in onCreate; transcribeWav reads the stored keys through it. */
        @Volatile var appContext: Context? = null
    }
}

/**
 * Transcribes [wav] with the stored transcription provider, using [key] or, when null, the
 * provider's stored key. Blocking.
 */
fun transcribeWav(key: String?, wav: ByteArray, params: SttParams): SttResult {
    val keys = ApiKeyStore(SttParams.appContext!!)
    val provider = keys.transcriptionProvider()
    val apiKey = key ?: keys.keyFor(provider) ?: error("Missing transcription key")
    return when (provider) {
        TranscriptionProvider.GROQ -> GroqStt(apiKey).transcribe(wav, "")
        TranscriptionProvider.GEMINI -> GeminiStt(apiKey).transcribe("", wav)
    }
}
