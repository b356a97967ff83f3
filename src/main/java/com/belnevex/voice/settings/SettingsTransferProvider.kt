/*
 * Answers one call method, export_settings_v1, with a Bundle snapshot of provider choices, API
 * keys and preferences. The data comes from ApiKeyStore, AppPreferences and its raw prefs. Before
 * reading anything, it requires that the binder caller's UID own the personal package and match
 * this app's signature. query, insert, update, delete and getType return null or 0, so call is the
 * only entry point that returns data.
 */
package com.belnevex.voice.settings

import config.AppPreferences
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import config.ApiKeyStore
import config.LlmProvider
import config.TranscriptionProvider

// Exports the current settings to the personal build when it is signed like this app.
class SettingsTransferProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name gets null rather than an error.
        if (method != "export_settings_v1") return null
        // Returns null if the provider has no context attached.
        val context = context?.applicationContext ?: return null
        val callingUid = Binder.getCallingUid()
        // Several packages can share one UID, so all of their names are collected. An unknown UID
        // gives an empty set and fails the check below.
        val callingPackages = context.packageManager.getPackagesForUid(callingUid)?.toSet().orEmpty()
        // Compares the signing certificates of the caller's UID with those of this process's UID.
        val signedWithDeviceKey = context.packageManager.checkSignatures(
            callingUid,
            Process.myUid(),
        ) == PackageManager.SIGNATURE_MATCH
        // Both conditions must hold. A failure throws rather than returning null, so the caller
        // sees the refusal.
        if (
            !callingPackages.contains("com.belnevex.voice.personal") ||
            !signedWithDeviceKey
        ) {
            throw SecurityException("Settings transfer caller is not authorized")
        }

        val keys = ApiKeyStore(context.applicationContext)
        val preferences = AppPreferences(context)
        val raw = preferences.prefs
        return Bundle().apply {
            putInt("schema", 1)
            putString("transcription_provider", keys.transcriptionProvider().name)
            putString("llm_provider", keys.llmProvider().name)
            putString("transcription_groq", keys.transcriptionKey(TranscriptionProvider.GROQ))
            putString("transcription_gemini", keys.transcriptionKey(TranscriptionProvider.GEMINI))
            putString("cleanup_groq", keys.llmKey(LlmProvider.GROQ))
            putString("cleanup_gemini", keys.llmKey(LlmProvider.GEMINI))
            putString("cleanup_openai", keys.llmKey(LlmProvider.OPENAI))
            // Raw reads fall back to the given default when a key is absent, so an unset
            // auto_cleanup_enabled exports false.
            putBoolean("auto_cleanup", raw.getBoolean("auto_cleanup_enabled", false))
            putBoolean("hide_keyboard", raw.getBoolean("hide_keyboard_during_voice", false))
            putBoolean("magic_mode", raw.getBoolean("magic_mode_enabled", false))
            // Clamped to 24..200, so a stored 10 exports as 24 and a stored 500 exports as 200.
            putInt("mic_offset", raw.getInt("mic_offset_dp", 24).coerceIn(24, 200))
            putString("custom_prompt", preferences.customPrompt())
            putString("default_mode", preferences.defaultMode().name)
            // Sent as the toString text of the map, not as structured bundle data.
            putString("per_app_modes", preferences.perAppModes().toString())
            putBoolean("self_clean", raw.getBoolean("self_clean_animation", true))
            putBoolean("say_action", raw.getBoolean("say_action_enabled", true))
            putString("say_keywords", preferences.sayKeywords())
            putBoolean("undo_action", raw.getBoolean("undo_action_enabled", true))
            putBoolean("silence_enabled", raw.getBoolean("silence_autostop_enabled", true))
            putInt("silence_warn", raw.getInt("silence_warn_ms", 10000))
            putInt("silence_stop", preferences.silenceStop())
            putInt("silence_threshold", raw.getInt("silence_threshold", 6))
            putString("custom_vocab", preferences.customVocab())
            putString("last_saved_transcript", preferences.lastSavedTranscript())
            // A non-blank stored value wins. Otherwise the last saved transcript is used while
            // pending_insert_initialized is unset or false, and null once it is true. For example,
            // a blank value with the flag false exports lastSavedTranscript().
            putString(
                "pending_insert_transcript",
                raw.getString("pending_insert_transcript", null)?.takeIf { it.isNotBlank() }
                    ?: if (!raw.getBoolean("pending_insert_initialized", false)) {
                        preferences.lastSavedTranscript()
                    } else {
                        null
                    },
            )
        }
    }

    /**
     * Row-based access is unsupported: queries return no cursor.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
