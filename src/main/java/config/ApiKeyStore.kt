package config

import android.content.Context
import android.content.SharedPreferences

/** The chosen providers and their API keys, in the app's settings file. */
class ApiKeyStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(AppPreferences.FILE, Context.MODE_PRIVATE)

    fun save(prefName: String, value: String) {
        prefs.edit().putString(prefName, value.trim()).apply()
    }

    private fun read(prefName: String): String? = prefs.getString(prefName, null)?.takeIf { it.isNotBlank() }

    fun transcriptionProvider(): TranscriptionProvider =
        runCatching { TranscriptionProvider.valueOf(prefs.getString("transcription_provider", null)!!) }
            .getOrDefault(TranscriptionProvider.GROQ)

    fun llmProvider(): LlmProvider =
        runCatching { LlmProvider.valueOf(prefs.getString("llm_provider", null)!!) }.getOrDefault(LlmProvider.GROQ)

    fun cleanupProvider(): LlmProvider = llmProvider()

    fun transcriptionKey(provider: TranscriptionProvider): String? =
        read("transcription_api_key_" + provider.name.lowercase())

    fun keyFor(provider: TranscriptionProvider): String? = transcriptionKey(provider)

    fun llmKey(provider: LlmProvider): String? = read(keyFor(provider))

    fun cleanupKey(): String? = llmKey(cleanupProvider())

    fun hasTranscriptionKey(): Boolean = transcriptionKey(transcriptionProvider()) != null

    /** The transcription key, plus the cleanup key when cleanup is on. */
    fun hasKeysFor(cleanup: Boolean): Boolean = hasTranscriptionKey() && (!cleanup || cleanupKey() != null)

    companion object {
        /** The pref name under which the key of [provider] is stored. */
        fun keyFor(provider: LlmProvider): String = "llm_api_key_" + provider.name.lowercase()
    }
}
