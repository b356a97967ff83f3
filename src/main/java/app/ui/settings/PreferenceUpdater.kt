/*
 * Handles a settings control's change by kind. Each branch casts the new value, puts it in the
 * shared Compose state, then persists it. Kinds 0 to 7 each save one setting, and any other kind
 * is the auto-cleanup switch. A value of the wrong type for the kind throws in the cast before
 * anything changes.
 */
package app.ui.settings

internal class PreferenceUpdater(
    private val prefs: config.AppPreferences,
    private val state: androidx.compose.runtime.MutableState<Any?>,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val enabled = value as Boolean
                state.value = enabled
                prefs.prefs.edit().putBoolean("silence_autostop_enabled", enabled).apply()
            }
            1 -> {
                val enabled = value as Boolean
                state.value = enabled
                prefs.prefs.edit().putBoolean("say_action_enabled", enabled).apply()
            }
            2 -> {
                val keywords = value as String
                state.value = keywords
                // The field keeps the text as typed, while only the trimmed form is stored.
                prefs.prefs.edit().putString("say_action_keywords", keywords.trim()).apply()
            }
            3 -> {
                val enabled = value as Boolean
                state.value = enabled
                prefs.prefs.edit().putBoolean("undo_action_enabled", enabled).apply()
            }
            4 -> {
                val custom = value as String
                state.value = custom
                // A blank entry clears the stored vocabulary instead of saving whitespace.
                prefs.prefs.edit().apply {
                    if (custom.isBlank()) remove("custom_vocab") else putString("custom_vocab", custom.trim())
                }.apply()
            }
            5 -> {
                val vocabulary = value as String
                state.value = vocabulary
                // Unlike the other branches, vocabulary goes through the preferences property
                // rather than a direct edit.
                prefs.vocabulary = vocabulary
            }
            6 -> {
                val enabled = value as Boolean
                state.value = enabled
                prefs.prefs.edit().putBoolean("self_clean_animation", enabled).apply()
            }
            7 -> {
                val enabled = value as Boolean
                state.value = enabled
                prefs.prefs.edit().putBoolean("offline_stt_enabled", enabled).apply()
            }
            else -> {
                val enabled = value as Boolean
                state.value = enabled
                // Turning cleanup on sets the default mode to CLEAN, and turning it off sets RAW.
                // The mode is saved in its own edit before the enabled flag.
                val mode = if (enabled) config.CleanupMode.CLEAN else config.CleanupMode.RAW
                prefs.prefs.edit().putString("default_mode", mode.name).apply()
                prefs.prefs.edit().putBoolean("auto_cleanup_enabled", enabled).apply()
            }
        }
    }
}
