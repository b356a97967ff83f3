/*
 * Runs DictationService under Robolectric and checks that two queued recordings, one raw PCM file
 * and one finalized WAV, each become a saved draft. The test saves a Groq transcription key and
 * calls ImeHost.validatedNetwork before starting the service with its start helper. It then pumps
 * the main looper until RecordingStore holds two drafts. The assertions cover which draft holds
 * which clip, the value left in WalkTalkState.lastTranscript, and that the service stopped itself.
 */
package com.belnevex.voice.audio

import android.os.Looper
import com.belnevex.voice.start.ImeHost
import config.ApiKeyStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandInServer

@RunWith(RobolectricTestRunner::class)
class DictationServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queuedRecordingsAreTranscribedInOrderIntoSavedTranscripts() {
        val server = CloudStandInServer(0).start()
        // The URL uses the port the started server reports; the finally block clears the property
        // and stops the server so later tests do not inherit either.
        System.setProperty("bidet.cloud.baseUrl", "http://127.0.0.1:${server.port}")
        try {
            ApiKeyStore(context).save("transcription_api_key_groq", "test-key")
            ImeHost.validatedNetwork(context)
            val dir = File(context.filesDir, "recordings").apply { mkdirs() }
            // The first is raw PCM, as an uncertain stop leaves it; the second a finalized WAV.
            val first = File(dir, "a.pcm").apply { writeBytes(speechPcm("one two three four")) }
            val second = File(dir, "b.wav")
            second.writeBytes(RecordingStore.wavBytes(speechPcm("the weather is nice today")))

            DictationService.start(context, listOf(first, second))
            val intent = shadowOf(context).nextStartedService
            val service = Robolectric.buildService(DictationService::class.java, intent)
                .create().startCommand(0, 1).get()
            // Polls at most 600 rounds of 50 ms, about 30 s, idling the main looper each round so
            // posted work runs; once two drafts exist the remaining rounds do nothing.
            repeat(600) {
                if (RecordingStore.savedDrafts(context).size < 2) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
            }

            val texts = RecordingStore.savedDrafts(context).map { it.text.lowercase() }
            assertEquals(2, texts.size)
            assertTrue(texts[1], "three" in texts[1])
            // Only the digits are recognised alike on every machine; the newest is the other clip.
            assertTrue(texts[0], texts[0].isNotBlank() && "three" !in texts[0])
            // After the queue drains, WalkTalkState.lastTranscript must equal the first entry of
            // savedDrafts, which is the WAV clip rather than the digits.
            assertEquals(RecordingStore.savedDrafts(context)[0].text, WalkTalkState.lastTranscript)
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            System.clearProperty("bidet.cloud.baseUrl")
            server.stop()
        }
    }
}
