/*
 * Builds one scrolling Compose settings screen from MutableState holders created once in onCreate
 * and filled from ApiKeyStore and AppPreferences. Most holders are typed Any? and cast at each
 * read, so each must keep the type its readers expect: String for text fields, Boolean for
 * switches, a provider enum name for the provider buttons. Clicks and edits hand these holders to
 * action objects. The key fields are read by the action the Save button runs, while switches and
 * the vocabulary, keyword and custom-vocabulary fields go through PreferenceUpdater on each
 * change. onResume refreshes the last transcript and the saved drafts.
 */
package com.belnevex.voice.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.keyboard.ActionSupplier
import app.ui.settings.ButtonLabelContent
import app.ui.settings.MiscAction
import app.ui.settings.PreferenceUpdater
import app.ui.settings.ProviderKeyRouter
import app.ui.settings.SaveSettingsAction
import app.ui.settings.SettingsAction
import com.belnevex.voice.audio.DeferredAction
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.RoutedCallback
import config.ApiKeyStore
import config.AppPreferences
import config.CleanupMode
import config.LlmProvider
import config.TranscriptionProvider
import kotlin.math.roundToInt

/** The app screen: providers and API keys, dictation options, per-app modes and saved transcripts. */
class MainActivity : ComponentActivity() {
    /**
     * Read as String? in the composition; while it is null, the Last transcript line is not shown.
     */
    private val lastTranscript = mutableStateOf<Any?>(null)
    /**
     * Starts empty and is filled in onResume, so the list is reread every time the screen returns
     * to the front.
     */
    private val drafts = mutableStateOf(emptyList<RecordingStore.SavedDraft>())

    /**
     * Covers the casts of ActionSupplier results to MutableState<Any?> and of appModes.value to a
     * Map.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores open the same settings file, AppPreferences.FILE; raw reads prefs that have
        // no accessor of their own.
        val keys = ApiKeyStore(this)
        val prefs = AppPreferences(this)
        val raw = prefs.prefs
        // A missing pref becomes an empty string, because every TextField below casts its value to
        // String.
        fun text(value: String?) = mutableStateOf<Any?>(value.orEmpty())
        fun flag(name: String, default: Boolean) = mutableStateOf<Any?>(raw.getBoolean(name, default))

        // Stored as the enum name; the key field compares it with TranscriptionProvider.GROQ.name
        // and its label calls valueOf, so it has to stay a valid name.
        val transcription = mutableStateOf<Any?>(keys.transcriptionProvider().name)
        val llm = mutableStateOf<Any?>(keys.llmProvider().name)
        val groqKey = text(keys.transcriptionKey(TranscriptionProvider.GROQ))
        val geminiKey = text(keys.transcriptionKey(TranscriptionProvider.GEMINI))
        // One holder and one field per LlmProvider entry, but SaveSettingsAction is given only the
        // GROQ, GEMINI and OPENAI holders.
        val llmKeys = LlmProvider.entries.associateWith { text(keys.llmKey(it)) }
        val vocabulary = text(prefs.vocabulary)
        val sayKeywords = text(prefs.sayKeywords())
        val customVocab = text(prefs.customVocab())
        // Label, state and PreferenceUpdater kind of each switch.
        val switches = listOf(
            Triple("Auto-stop on silence", flag("silence_autostop_enabled", true), 0),
            Triple("Say-action keywords", flag("say_action_enabled", true), 1),
            Triple("Undo action", flag("undo_action_enabled", true), 3),
            Triple("Self-clean animation", flag("self_clean_animation", true), 6),
            Triple("Offline transcription", flag("offline_stt_enabled", false), 7),
            Triple("Auto cleanup (default mode CLEAN)", flag("auto_cleanup_enabled", false), 8),
        )
        // Stored in milliseconds, shown in seconds: the default warning of 10000 ms becomes 10f,
        // and the default stop of 20000 ms becomes 20f.
        val warn = mutableFloatStateOf(raw.getInt("silence_warn_ms", 10000) / 1000f)
        val stop = mutableFloatStateOf(prefs.silenceStop() / 1000f)
        val appModes = mutableStateOf<Any?>(prefs.perAppModes())
        // Cast to a mutable holder whose value is read as Boolean; it decides whether the advanced
        // fields are shown.
        val advanced = ActionSupplier(1)() as MutableState<Any?>
        val showKeys = ActionSupplier(2)() as MutableState<Any?>
        // Gets the same holders the fields edit, so it sees whatever has been typed by the time
        // Save is pressed.
        val save = SaveSettingsAction(
            keys, prefs, this, transcription, llm, groqKey, geminiKey,
            llmKeys.getValue(LlmProvider.GROQ), llmKeys.getValue(LlmProvider.GEMINI), llmKeys.getValue(LlmProvider.OPENAI),
            vocabulary,
        )

        setContent {
            MaterialTheme {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // A single transformation is shared by every key field, so Show keys reveals
                    // or masks all of them at once.
                    val hidden = if (showKeys.value as Boolean) VisualTransformation.None else PasswordVisualTransformation()
                    Button(onClick = SettingsAction(transcription, 0)) { ButtonLabelContent(transcription, 0)(this) }
                    // One field edits the key slot of the selected transcription provider.
                    TextField(
                        value = (if (transcription.value == TranscriptionProvider.GROQ.name) groqKey else geminiKey).value as String,
                        onValueChange = ProviderKeyRouter(transcription, groqKey, geminiKey),
                        label = { Text(TranscriptionProvider.valueOf(transcription.value as String).label + " transcription key") },
                        visualTransformation = hidden,
                    )
                    Button(onClick = SettingsAction(llm, 1)) { ButtonLabelContent(llm, 1)(this) }
                    for ((provider, key) in llmKeys) {
                        TextField(
                            value = key.value as String,
                            onValueChange = { key.value = it },
                            label = { Text(provider.label + " cleanup key") },
                            visualTransformation = hidden,
                        )
                    }
                    SwitchRow("Show keys", showKeys.value as Boolean) { RoutedCallback(showKeys, 3)(it) }
                    TextField(vocabulary.value as String, PreferenceUpdater(prefs, vocabulary, 5), label = { Text("Vocabulary") })
                    Button(onClick = save) { Text("Save") }

                    // The number in each triple is the PreferenceUpdater kind; the text fields use
                    // the kinds 2, 4 and 5.
                    for ((label, state, kind) in switches) SwitchRow(label, state.value as Boolean, PreferenceUpdater(prefs, state, kind))
                    if (advanced.value as Boolean) {
                        TextButton(onClick = SettingsAction(advanced, 3)) { Text("Hide advanced") }
                        TextField(sayKeywords.value as String, PreferenceUpdater(prefs, sayKeywords, 2), label = { Text("Say-action keywords") })
                        TextField(customVocab.value as String, PreferenceUpdater(prefs, customVocab, 4), label = { Text("Custom vocabulary") })
                        // Ranges are in seconds: 1 to 60 for the warning and 4 to 120 for the
                        // stop.
                        SecondsSlider("Silence warning", warn, 1f..60f, MiscAction(prefs, warn, stop, 0))
                        SecondsSlider("Auto-stop", stop, 4f..120f) { DeferredAction(1, prefs, stop)() }
                    } else {
                        TextButton(onClick = SettingsAction(advanced, 2)) { Text("Advanced") }
                    }

                    Text("Per-app modes")
                    // Each Remove action gets the package and the appModes holder, so the rows are
                    // redrawn whenever that holder gets a new map.
                    for ((pkg, mode) in appModes.value as Map<String, CleanupMode>) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("$pkg: $mode", Modifier.weight(1f))
                            TextButton(onClick = MiscAction(prefs, pkg, appModes, 1)) { Text("Remove") }
                        }
                    }
                    (lastTranscript.value as String?)?.let { Text("Last transcript: $it") }
                    Text("Saved transcripts")
                    for (draft in drafts.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(draft.text, Modifier.weight(1f), maxLines = 2)
                            // The last transcript is reread right after a draft is opened, so the
                            // screen does not wait for the next onResume.
                            TextButton(onClick = {
                                MiscAction(draft, prefs, this@MainActivity)()
                                lastTranscript.value = ActionSupplier(3)()
                            }) { Text("Open") }
                            TextButton(onClick = { DeferredAction(2, this@MainActivity, draft)() }) { Text("Copy") }
                        }
                    }
                }
            }
        }
    }

    /** Dictation may have run in the keyboard meanwhile: reread the last and the saved transcripts. */
    override fun onResume() {
        super.onResume()
        lastTranscript.value = ActionSupplier(3)()
        // A fresh list is assigned on each resume, which recomposes the Saved transcripts rows.
        drafts.value = RecordingStore.savedDrafts(this)
    }
}

/** A labelled switch; the whole row toggles. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row handle the clicks, so the Switch gets a null onCheckedChange
    // and only shows the state.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A slider in whole seconds, so the stored milliseconds are exact, with its value above it. */
@Composable
private fun SecondsSlider(label: String, seconds: MutableFloatState, range: ClosedFloatingPointRange<Float>, onDone: () -> Unit) {
    // onValueChange already rounds, so this shows the same whole seconds that the holder stores.
    Text("$label: ${seconds.floatValue.roundToInt()} s")
    // steps counts the stops between the two ends: 1f..60f gives 59 - 1 = 58 steps, one per
    // second, and 4f..120f gives 115.
    Slider(
        value = seconds.floatValue,
        onValueChange = { seconds.floatValue = it.roundToInt().toFloat() },
        valueRange = range,
        steps = (range.endInclusive - range.start).toInt() - 1,
        onValueChangeFinished = onDone,
    )
}
