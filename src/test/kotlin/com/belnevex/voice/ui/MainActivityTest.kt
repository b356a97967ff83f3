/*
 * Drives the Compose UI of MainActivity through its semantics tree and checks which preferences
 * each control writes. open builds the activity and finds the single ViewRootForTest under the
 * decor view. nodes walks the semantics tree depth-first, and node picks the first clickable or
 * editable node with a given text. click, type and slide call a node's OnClick, SetText or
 * SetProgress action, then idle the main looper for 200 ms before the assertions read preferences
 * or texts.
 */
package com.belnevex.voice.ui

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belnevex.voice.audio.RecordingStore
import config.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = AppPreferences(app).prefs
    private lateinit var root: ViewRootForTest

    private fun open() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // single() fails if the window holds no Compose root or more than one.
        root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().single()
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode = root.semanticsOwner.rootSemanticsNode): Sequence<SemanticsNode> =
        sequence { yield(n); for (c in n.children) yieldAll(nodes(c)) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }.toList()
    /**
     * Runs main-looper work scheduled within the next 200 ms, not only work that is already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /** The clickable or editable node labelled [label]. */
    private fun node(label: String) = nodes().first { n ->
        label in n.texts() &&
            (SemanticsActions.OnClick in n.config || SemanticsActions.SetText in n.config)
    }

    private fun click(label: String) { node(label).config[SemanticsActions.OnClick].action!!(); idle() }
    private fun type(label: String, text: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text)); idle()
    }
    private fun field(label: String) = node(label).config[SemanticsProperties.EditableText].text
    private fun slide(index: Int, value: Float) {
        // index counts slider nodes in semantics tree order, so 0 is the first node with
        // SetProgress.
        nodes().filter { SemanticsActions.SetProgress in it.config }.elementAt(index)
            .config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    @Test
    fun providersAndKeysAreRoutedAndSaved() {
        prefs.edit().putString("transcription_api_key_groq", "gq-1").commit()
        open()
        // Keys are hidden until "Show keys" is tapped, so the field must not show the stored
        // value.
        assertFalse(field("Groq transcription key").contains("gq-1"))
        click("Show keys")
        assertEquals("gq-1", field("Groq transcription key"))

        // Each tap moves to the next provider: two taps take cleanup from Groq through Gemini to
        // OpenAI, the order of LlmProvider.
        click("Transcription runs on: Groq (tap to switch)")
        assertEquals("", field("Gemini transcription key"))
        type("Gemini transcription key", "gm-2")
        click("Cleanup runs on: Groq (tap to switch)")
        click("Cleanup runs on: Gemini (tap to switch)")
        type("OpenAI cleanup key", "oa-3")
        // After Save, both provider names and all three keys are in preferences, and the untouched
        // Groq key is kept.
        click("Save")
        assertEquals("GEMINI", prefs.getString("transcription_provider", null))
        assertEquals("OPENAI", prefs.getString("llm_provider", null))
        assertEquals("gq-1", prefs.getString("transcription_api_key_groq", null))
        assertEquals("gm-2", prefs.getString("transcription_api_key_gemini", null))
        assertEquals("oa-3", prefs.getString("llm_api_key_openai", null))
    }

    @Test
    fun switchesFieldsAndSlidersStoreOptions() {
        open()
        click("Offline transcription")
        click("Auto cleanup (default mode CLEAN)")
        click("Auto-stop on silence")
        assertTrue(prefs.getBoolean("offline_stt_enabled", false))
        assertEquals("CLEAN", prefs.getString("default_mode", null))
        assertFalse(prefs.getBoolean("silence_autostop_enabled", true))

        click("Advanced")
        // Leading and trailing spaces are trimmed before custom_vocab is stored.
        type("Custom vocabulary", " Kotlin, Compose ")
        assertEquals("Kotlin, Compose", prefs.getString("custom_vocab", null))
        // Slider values are seconds stored as milliseconds. Setting the warning to 30 s also moves
        // the stop time to 33000, 3 s after it.
        slide(0, 30f)
        assertEquals(30000, prefs.getInt("silence_warn_ms", 0))
        assertEquals(33000, prefs.getInt("silence_stop_ms", 0))
        // Setting the second slider to 50 stores 50000 as the stop time.
        slide(1, 50f)
        assertEquals(50000, prefs.getInt("silence_stop_ms", 0))
        click("Hide advanced")
        // "Hide advanced" folds the section back to its "Advanced" button.
        assertTrue(texts().contains("Advanced"))
    }

    @Test
    fun perAppModesAndSavedTranscripts() {
        // per_app_modes is a JSON object from package to mode; removing its only entry leaves
        // "{}".
        prefs.edit().putString("per_app_modes", """{"com.example.chat":"CLEAN"}""").commit()
        RecordingStore.saveDraft(app, "draft one")
        open()
        assertTrue(texts().contains("com.example.chat: CLEAN"))
        click("Remove")
        assertFalse(texts().contains("com.example.chat: CLEAN"))
        assertEquals("{}", prefs.getString("per_app_modes", null))

        // Copy puts the draft on the clipboard, and Open stores it as last_saved_transcript and
        // shows it as the last transcript.
        click("Copy")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("draft one", clip.getItemAt(0).text.toString())
        click("Open")
        assertTrue(texts().contains("Last transcript: draft one"))
        assertEquals("draft one", prefs.getString("last_saved_transcript", null))
    }
}
