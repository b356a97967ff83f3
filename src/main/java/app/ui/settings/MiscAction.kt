/*
 * Runs one of three settings click actions by kind: saving the silence warning time, dropping a
 * per-app mode, or reopening a saved draft. The first constructor always sets kind 2 and keeps a
 * Context in state. The second takes kind, payload and state as given, so callers must pair each
 * kind with the matching types or the casts in invoke throw.
 */
package app.ui.settings

internal class MiscAction : () -> Unit {
    private val kind: Int
    private val payload: Any?
    private val prefs: config.AppPreferences
    private val state: Any

    constructor(
        payload: com.belnevex.voice.audio.RecordingStore.SavedDraft,
        prefs: config.AppPreferences,
        context: android.content.Context
    ) {
        kind = 2
        this.payload = payload
        this.prefs = prefs
        state = context
    }

    constructor(
        prefs: config.AppPreferences,
        payload: Any?,
        state: androidx.compose.runtime.MutableState<*>,
        kind: Int
    ) {
        this.kind = kind
        this.prefs = prefs
        this.payload = payload
        this.state = state
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val warnSeconds = payload as androidx.compose.runtime.MutableFloatState
                val stopSeconds = state as androidx.compose.runtime.MutableFloatState
                prefs.prefs.edit()
                    .putInt("silence_warn_ms", (warnSeconds.floatValue * 1000f).toInt())
                    .apply()
                // Keep the auto-stop at least 3 seconds after the warning.
                if (stopSeconds.floatValue < warnSeconds.floatValue + 3f) {
                    stopSeconds.floatValue = warnSeconds.floatValue + 3f
                    prefs.prefs.edit().putInt("silence_stop_ms", (stopSeconds.floatValue * 1000f).toInt()).apply()
                }
            }
            1 -> {
                val packageName = payload as String
                // The entry is removed from the parsed map and the map is written back as text.
                // The state is then reloaded from prefs, so the list shows what was stored.
                val map = prefs.perAppModesJson()
                map.remove(packageName)
                prefs.prefs.edit().putString("per_app_modes", map.toString()).apply()
                (state as androidx.compose.runtime.MutableState<Any?>).value = prefs.perAppModes()
            }
            else -> {
                val draft = payload as com.belnevex.voice.audio.RecordingStore.SavedDraft
                com.belnevex.voice.audio.WalkTalkState.lastTranscript = draft.text
                prefs.loadTranscript(draft.text)
                android.widget.Toast.makeText(state as android.content.Context, "Opened saved recording above", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
