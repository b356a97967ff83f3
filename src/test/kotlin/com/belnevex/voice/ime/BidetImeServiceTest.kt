/*
 * Drives BidetImeService through the ImeHost harness under Robolectric. Before each test a local
 * CloudStandInServer starts and bidet.cloud.baseUrl is set to it; after each test the property is
 * cleared, the server stops and any ShadowAudioRecord source is removed. host() builds a host for
 * an input type and saves Groq transcription and cleanup keys into its service, and speech()
 * writes espeak-ng audio to a temporary WAV. The tests cover the bar's mode label and mic gating,
 * raw and clean dictation, the on-device fallback, live partials, silence auto-stop, deferred
 * cleaned text, the send keyword with undo, transcript taps, backspace repeat, settings and the
 * permission path.
 */
package com.belnevex.voice.ime

import android.Manifest
import android.app.NotificationManager
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import app.keyboard.CommitCleanedTask
import app.keyboard.ImeState
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.speechPcm
import com.belnevex.voice.start.ImeHost
import com.belnevex.voice.start.WavMicrophone
import com.belnevex.voice.ui.MainActivity
import config.ApiKeyStore
import config.AppPreferences
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import standin.CloudStandInServer

@RunWith(RobolectricTestRunner::class)
class BidetImeServiceTest {
    private lateinit var server: CloudStandInServer

    @Before
    fun cloud() {
        server = CloudStandInServer(0).start()
        System.setProperty("bidet.cloud.baseUrl", "http://127.0.0.1:${server.port}")
    }

    @After
    fun stop() {
        System.clearProperty("bidet.cloud.baseUrl")
        server.stop()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Both keys go into the ApiKeyStore of the host's own service: one under the literal Groq
     * transcription name, one under the name ApiKeyStore.keyFor gives for Groq cleanup.
     */
    private fun host(inputType: Int = InputType.TYPE_CLASS_TEXT) = ImeHost(inputType).also {
        ApiKeyStore(it.service).save("transcription_api_key_groq", "key")
        ApiKeyStore(it.service).save(ApiKeyStore.keyFor(config.LlmProvider.GROQ), "key")
    }

    private fun speech(text: String) =
        File.createTempFile("speech", ".wav").apply { writeBytes(RecordingStore.wavBytes(speechPcm(text))) }

    /**
     * Depth-first search by contentDescription. A child subtree without a match throws, and
     * runCatching turns that into null so the search moves on to the next child. This level throws
     * "no <description>" only when the view itself and all of its children fail to match.
     */
    private fun View.find(description: String): View =
        if (contentDescription == description) this
        else (0 until ((this as? android.view.ViewGroup)?.childCount ?: 0)).asSequence()
            .mapNotNull { runCatching { (this as android.view.ViewGroup).getChildAt(it).find(description) }.getOrNull() }
            .firstOrNull() ?: error("no $description")

    @Test
    fun focusShowsFieldModeAndPasswordFieldTurnsMicsOff() {
        val prefs = AppPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        // per_app_modes is a JSON object from package name to mode; mapping com.belnevex.voice to
        // CLEAN makes the focused field's bar show CLEAN.
        prefs.prefs.edit().putString("per_app_modes", JSONObject().put("com.belnevex.voice", "CLEAN").toString()).apply()
        val host = host()
        assertEquals("CLEAN", host.bar.modeLabel.text.toString())
        assertTrue(host.bar.micEnabled)
        val secure = host(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(secure.bar.micEnabled)
        assertEquals("Password field — mic off", secure.bar.transcriptView.text.toString())
    }

    @Test
    fun heldMicDictatesRawThenCleanTextIntoTheField() {
        val host = host()
        host.dictate(speech("one two three four"))
        assertTrue(host.field.text.toString(), "three" in host.field.text.toString())
        assertTrue(host.statuses.toString(), "Transcribing…" in host.statuses)
        host.field.setText("")
        // Tapping the label switches RAW to CLEAN and also writes the new mode for this package
        // into per_app_modes.
        host.bar.modeLabel.performClick()
        assertEquals("CLEAN", host.bar.modeLabel.text.toString())
        assertEquals("CLEAN", AppPreferences(host.service).readAppModes().getString("com.belnevex.voice"))
        host.dictate(speech("one two three four"))
        val cleaned = host.field.text.toString()
        // "hree" matches the word whether or not cleanup capitalised it; the capital first letter
        // and the final period show that the clean path ran.
        assertTrue(cleaned, "hree" in cleaned && cleaned.endsWith(".") && cleaned[0].isUpperCase())
    }

    @Test
    fun withoutNetworkTheOnDeviceModelTranscribes() {
        val host = host()
        val cm = host.service.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Empty capabilities for the active network, so it has no internet capability and the
        // first dictation fails with the no-network message.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        host.dictate(speech("one two three four"))
        assertEquals("No network connection", host.bar.transcriptView.text.toString())
        // Linking the system pocketsphinx en-us model into filesDir/offline_model supplies the
        // on-device model, so the second dictation succeeds with the network still down.
        java.nio.file.Files.createSymbolicLink(File(host.service.filesDir, "offline_model").toPath(), java.nio.file.Paths.get("/usr/share/pocketsphinx/model/en-us"))
        host.dictate(speech("one two three four"))
        assertTrue(host.field.text.toString(), "three" in host.field.text.toString())
    }

    @Test
    fun livePartialsShowWhileRecording() {
        val host = host()
        // Auto-stop is turned off, so the recording keeps running after the WAV microphone is
        // drained.
        AppPreferences(host.service).prefs.edit().putBoolean("silence_autostop_enabled", false).apply()
        val microphone = WavMicrophone(speech("one two three four five six seven eight nine ten"))
        ShadowAudioRecord.setSource(microphone)
        val mic = host.bar.micRings[0].parent as View
        // A press and release on the parent view of the first mic ring starts recording from the
        // WAV microphone.
        host.touch(mic, MotionEvent.ACTION_DOWN, 0, 0)
        host.touch(mic, MotionEvent.ACTION_UP, 0, 20)
        assertTrue(host.idleUntil { microphone.finished })
        // Idles another 10 s before waiting; the test treats an alpha of 0.6 on the transcript
        // view as the live partial display.
        host.idle(10_000)
        assertTrue(host.idleUntil { host.bar.transcriptView.alpha == 0.6f })
        assertTrue(host.bar.transcriptView.text.toString(), "three" in host.bar.transcriptView.text)
        // The recording is still running when the partial shows, so the test stops the session
        // itself.
        host.service.recorderSession.stopAndFinalize(false)
    }

    @Test
    fun quickTapRecordsUntilSilenceAutoStops() {
        val host = host()
        // Warn after 1 s of silence and stop after 4 s, short enough for the idle loops below.
        AppPreferences(host.service).prefs.edit().putInt("silence_warn_ms", 1000).putInt("silence_stop_ms", 4000).apply()
        // 3200 zero bytes, read as 16 kHz mono PCM16 like speechPcm output, are 0.1 s of silence.
        ShadowAudioRecord.setSource(WavMicrophone(File.createTempFile("silence", ".wav").apply { writeBytes(RecordingStore.wavBytes(ByteArray(3200))) }))
        val mic = host.bar.micRings[1].parent as View
        host.touch(mic, MotionEvent.ACTION_DOWN, 0, 0)
        host.touch(mic, MotionEvent.ACTION_UP, 0, 20)
        // A quick tap on the second mic ring leaves the service in REC_HOLD instead of stopping on
        // release.
        assertTrue(host.idleUntil { host.service.state == ImeState.REC_HOLD })
        assertTrue(host.idleUntil { host.statuses.any { it.startsWith("Still there? Auto-stops in") } })
        assertTrue(host.idleUntil { host.service.state == ImeState.IDLE })
        // Audio that is silent throughout ends with this message rather than a transcript.
        assertEquals("No clear speech detected", host.bar.transcriptView.text.toString())
    }

    @Test
    fun cleanedTextWaitsForUseCleanedWhenTheFieldChangedAndIsSavedWhenItIsGone() {
        val host = host()
        val service = host.service
        // The target is captured before the field is edited, so the field no longer matches the
        // inserted text when CommitCleanedTask runs.
        val target = service.captureInputTarget()
        service.deliverTranscript("hello there", "Inserted")
        host.field.append(" typed")
        // Called directly; because the field changed, the cleaned text waits behind the visible
        // cleaned button instead of being written.
        CommitCleanedTask(service, target, "hello there", "hello there", "What to send.")()
        assertEquals(View.VISIBLE, host.bar.cleanedButton.visibility)
        host.bar.cleanedButton.performClick()
        // Using the cleaned text replaces the whole field, including the typed words.
        assertEquals("What to send.", host.field.text.toString())

        (service.onCreateInputMethodInterface() as InputMethod).startInput(null, host.info)
        // After startInput with a null connection there is no usable field, so the cleaned text is
        // saved as the saved transcript and one notification is posted.
        CommitCleanedTask(service, target, "more", "more", "More.")()
        assertEquals("More.", service.voicePrefs.readSavedTranscript())
        assertEquals(1, shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun trailingSendKeywordSendsAndUndoTakesTheTextBack() {
        val host = host()
        var sends = 0
        // With IME_ACTION_SEND set, a trailing "send" is stripped from the transcript and the send
        // action fires; sends counts the calls that reach the listener.
        host.info.imeOptions = EditorInfo.IME_ACTION_SEND
        host.field.setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_SEND) sends++; true }
        host.service.onRawTranscript("one two send")
        assertEquals("one two", host.field.text.toString())
        assertTrue(host.idleUntil { host.bar.transcriptView.text.toString() == "Send not confirmed - tap Send" })
        // The listener saw the send action twice for one keyword before the bar reported it as
        // unconfirmed.
        assertEquals(2, sends)

        // With a value stored for this package under click_unique_send_v1, the same keyword ends
        // with "Sent" instead.
        host.service.getSharedPreferences("click_unique_send_v1", 0).edit().putLong("com.belnevex.voice", 1L).commit()
        host.service.onRawTranscript("three send")
        assertTrue(host.idleUntil { host.bar.transcriptView.text.toString() == "Sent" })

        host.service.onRawTranscript("four")
        // Undo removes only the last dictation, "four", so the field returns to "one two three".
        host.service.onRawTranscript("undo")
        assertEquals("one two three", host.field.text.toString())
    }

    @Test
    fun transcriptTapsInsertTheSavedAndTheLastDictation() {
        val host = host()
        val area = host.bar.transcriptScroll
        // Below the text, the touch reaches the transcript area itself; a drag scrolls and inserts nothing.
        val below = area.height - 1f
        fun stroke(endY: Float) {
            host.touch(area, MotionEvent.ACTION_DOWN, 0, 0, below)
            host.touch(area, MotionEvent.ACTION_MOVE, 0, 20, endY)
            host.touch(area, MotionEvent.ACTION_UP, 0, 40, endY)
        }
        // Guards the geometry: the text view must end above the "below" point, or the strokes
        // would land on the text.
        assertTrue(host.bar.transcriptView.height < below)
        // With nothing saved, a tap below the text only shows a hint.
        stroke(below)
        assertEquals("No saved dictation yet", host.bar.transcriptView.text.toString())
        host.service.voicePrefs.setSavedTranscript("saved words")
        // After the two taps the saved transcript is in the field and cleared from storage.
        host.bar.transcriptView.performClick()
        host.bar.transcriptView.performClick()
        assertEquals("saved words", host.field.text.toString())
        assertEquals(null, host.service.voicePrefs.readSavedTranscript())
        host.service.lastDictation = BidetImeService.LastDictation("again", "English")
        // A drag that ends at the top scrolls the area, so nothing is inserted.
        stroke(0f)
        assertEquals("saved words", host.field.text.toString())
        // A tap below the text, with nothing saved any more, inserts the last dictation after a
        // space.
        stroke(below)
        assertEquals("saved words again", host.field.text.toString())
    }

    @Test
    fun heldBackspaceRepeatsUntilReleased() {
        val host = host()
        host.field.setText("abcdefgh")
        host.field.setSelection(8)
        val delete = host.bar.find("Delete")
        host.touch(delete, MotionEvent.ACTION_DOWN, 0, 0)
        assertEquals("abcdefg", host.field.text.toString())
        // The press deletes one character at once; idling 420 ms brings two more deletes,
        // consistent with a first repeat at 350 ms and another 60 ms later, with 10 ms of margin.
        host.idle(350 + 60 + 10)
        assertEquals("abcde", host.field.text.toString())
        host.touch(delete, MotionEvent.ACTION_UP, 0, 500)
        host.idle(1000)
        // After release, no further characters are deleted.
        assertEquals("abcde", host.field.text.toString())
    }

    @Test
    fun settingsButtonOpensTheAppAndMicNeedsPermission() {
        val host = host()
        host.bar.find("Bidet AI settings").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(host.activity.application).nextStartedActivity.component!!.className)
        shadowOf(host.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO denied, startRecording opens MicPermissionActivity and the service
        // stays IDLE.
        host.service.startRecording(true)
        assertEquals(MicPermissionActivity::class.java.name, shadowOf(host.activity.application).nextStartedActivity.component!!.className)
        assertEquals(ImeState.IDLE, host.service.state)
    }
}
