package config

import android.content.Context
import android.content.SharedPreferences
import com.belnevex.voice.audio.RoutedCallback
import org.json.JSONObject

/** Dictation settings: vocabulary, modes, say-actions, silence limits and the saved transcript. */
class AppPreferences(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var vocabulary: String
        get() = prefs.getString("vocabulary", "") ?: ""
        set(value) = prefs.edit().putString("vocabulary", value).apply()

    fun vocabulary(): String = vocabulary

    fun cleanupModel(): String? = prefs.getString("cleanup_model", null)?.takeIf { it.isNotBlank() }

    fun customVocab(): String? = prefs.getString("custom_vocab", null)

    /** The custom vocabulary split into terms at commas and line breaks. */
    fun customTerms(): List<String> =
        customVocab().orEmpty().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    fun customPrompt(): String = prefs.getString("custom_prompt", "") ?: ""

    fun defaultMode(): CleanupMode =
        runCatching { CleanupMode.valueOf(prefs.getString("default_mode", null)!!) }.getOrDefault(CleanupMode.RAW)

    fun sayKeywords(): String = prefs.getString("say_action_keywords", "send") ?: "send"

    fun silenceStop(): Int = prefs.getInt("silence_stop_ms", 20000)

    /** The dictation waiting to be inserted; null when there is none. */
    fun readSavedTranscript(): String? = prefs.getString("pending_insert_transcript", null)

    fun setSavedTranscript(text: String?) {
        prefs.edit().apply { if (text == null) remove("pending_insert_transcript") else putString("pending_insert_transcript", text) }
            .putBoolean("pending_insert_initialized", true).apply()
    }

    fun loadTranscript(text: String) {
        prefs.edit().putString("last_saved_transcript", text).apply()
    }

    fun lastSavedTranscript(): String? = prefs.getString("last_saved_transcript", null)

    /** The per-app modes as stored: package name to CleanupMode name. */
    fun perAppModesJson(): JSONObject =
        runCatching { JSONObject(prefs.getString("per_app_modes", null) ?: "{}") }.getOrElse { JSONObject() }

    fun readAppModes(): JSONObject = perAppModesJson()

    /** The per-app modes whose value names a CleanupMode. */
    @Suppress("UNCHECKED_CAST")
    fun perAppModes(): Map<String, CleanupMode> {
        val json = perAppModesJson()
        val parse = RoutedCallback(this, json)
        return json.keys().asSequence().mapNotNull { parse(it) as Pair<String, CleanupMode>? }.toMap()
    }

    companion object {
        const val FILE = "bidet_settings"
    }
}
