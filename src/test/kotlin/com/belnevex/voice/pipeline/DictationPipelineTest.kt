/*
 * Tests DictationPipeline end to end against a local CloudStandInServer, with audio made by
 * espeak-ng and sox. Before each test a server starts, the network is marked validated, and keys
 * are saved for every provider. The PipelineCallbacks object appends each callback to events as a
 * tagged string. await pumps the main looper until "finished" appears or 60 s pass, then returns
 * the list and clears it. The tests cover provider pairings, chunking of long files with
 * checkpoint resume, cleanup failure, the on-device model, error messages and transcript merging.
 */
package com.belnevex.voice.pipeline

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import app.stt.SttParams
import app.stt.transcribeWav
import cloud.CloudHttpException
import com.belnevex.voice.stt.TranscriptMerger
import config.ApiKeyStore
import config.LlmProvider
import java.io.File
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.CloudStandInServer

@RunWith(RobolectricTestRunner::class)
class DictationPipelineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val keys = ApiKeyStore(app)
    private lateinit var server: CloudStandInServer
    private val events = mutableListOf<String>()
    /**
     * Runs on each raw transcript, so a test can act between transcription and cleanup.
     */
    private var onRaw = {}
    private val callbacks = object : PipelineCallbacks {
        override fun onProcessingStarted() {}
        override fun onRawTranscript(text: String) { events += "raw:$text"; onRaw() }
        override fun onCleanedTranscript(text: String) { events += "clean:$text" }
        override fun onRemediationFailed(message: String) { events += "cleanup failed:$message" }
        override fun onError(message: String) { events += "error:$message" }
        override fun onProcessingFinished() { events += "finished" }
    }

    @Before
    fun setUp() {
        startServer()
        network(validated = true)
        keys.save("transcription_api_key_groq", "k")
        keys.save("transcription_api_key_gemini", "k")
        LlmProvider.values().forEach { keys.save(ApiKeyStore.keyFor(it), "k") }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("bidet.cloud.baseUrl")
    }

    private fun startServer() {
        server = CloudStandInServer(0).start()
        System.setProperty("bidet.cloud.baseUrl", "http://127.0.0.1:${server.port}")
    }

    private fun network(validated: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        // Without VALIDATED the network still has internet capability but is not validated;
        // failuresGiveTheirMessages expects "No network connection" in that state.
        if (validated) shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Provider choices are stored by enum name in the same preferences that hold ApiKeyStore's
     * keys.
     */
    private fun providers(stt: String, llm: String) =
        keys.prefs.edit().putString("transcription_provider", stt).putString("llm_provider", llm).commit()

    private fun sh(vararg cmd: String) = check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0)

    /** Speech made by espeak-ng as 16 kHz mono WAV, followed by [padSeconds] of silence. */
    private fun speech(text: String, padSeconds: Int = 0): File {
        val raw = File(tmp.root, "raw.wav")
        val wav = File(tmp.root, "speech$padSeconds.wav")
        sh("espeak-ng", "-v", "en", "-w", raw.path, text)
        // sox -D turns off dithering, and "pad 0 N" adds N seconds of silence at the end;
        // padSeconds is part of the output name, so files of different lengths keep separate
        // names.
        sh("sox", "-D", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path, "pad", "0", "$padSeconds")
        return wav
    }

    private fun pipeline() = DictationPipeline(app, callbacks)

    /** The callbacks up to onProcessingFinished. */
    private fun await(): List<String> {
        val deadline = System.currentTimeMillis() + 60_000
        while ("finished" !in events && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Clearing events lets the next pipeline run in the same test start from an empty list.
        return events.toList().also { events.clear() }
    }

    @Test
    fun eachProviderTranscribesAndCleans() {
        val wav = speech("how are you doing").readBytes()
        for ((stt, llm) in listOf("GROQ" to "OPENAI", "GEMINI" to "GEMINI", "GEMINI" to "GROQ")) {
            providers(stt, llm)
            pipeline().process(wav, "", autoCleanup = true)
            // Destructuring takes the first three events, which must be raw, clean and finished in
            // that order.
            val (raw, clean, finished) = await()
            assertTrue(raw, raw.startsWith("raw:") && "are you" in raw)
            // The expected cleaned text is the raw text with a capital first letter and a period
            // added.
            assertEquals("clean:" + raw.substring(4).replaceFirstChar { it.uppercase() } + ".", clean)
            assertEquals("finished", finished)
        }
        // Live partials: the stored provider (Gemini) with its stored key.
        SttParams.appContext = app
        // SttParams.appContext is set just before transcribeWav is called with a null first
        // argument.
        assertTrue("are you" in transcribeWav(null, wav, SttParams("s")).text)
    }

    @Test
    fun longFileIsChunkedCheckpointedAndResumed() {
        providers("GEMINI", "GROQ")
        // 299 s of silence after the speech make the file long enough to split; the progress below
        // shows two chunks.
        val wav = speech("how are you doing", padSeconds = 299)
        val progress = mutableListOf<Pair<Int, Int>>()
        pipeline().processFile(wav, "") { chunk, total ->
            progress += chunk to total
            // Stopping the server when chunk 2 starts makes that chunk fail after chunk 1 has
            // finished.
            if (chunk == 2) server.stop()
        }
        assertEquals(listOf("error:Can't reach the transcription service; check your connection", "finished"), await())
        // One checkpoint file remains from the interrupted run.
        assertEquals(1, File(app.filesDir, "transcription_checkpoints").list()!!.size)
        startServer()
        pipeline().processFile(wav, "") { chunk, total -> progress += chunk to total }
        val (raw, finished) = await()
        assertTrue(raw, raw.startsWith("raw:") && "are you" in raw && finished == "finished")
        // The first run reports chunks 1 and 2 of 2, and the resumed run reports only chunk 2, so
        // chunk 1 came from the checkpoint.
        assertEquals(listOf(1 to 2, 2 to 2, 2 to 2), progress)
    }

    @Test
    fun cleanupFailureKeepsRawText() {
        providers("GROQ", "OPENAI")
        // Stopping the server once the raw transcript arrives lets transcription succeed and makes
        // cleanup fail.
        onRaw = { server.stop() }
        pipeline().process(speech("how are you doing").readBytes(), "", autoCleanup = true)
        val (raw, failed, finished) = await()
        assertTrue(raw.startsWith("raw:") && failed.startsWith("cleanup failed:") && finished == "finished")
    }

    @Test
    fun offlineModeUsesOnDeviceModel() {
        keys.prefs.edit().putBoolean("offline_stt_enabled", true).commit()
        val wav = speech("how are you doing").readBytes()
        pipeline().process(wav, "")
        assertEquals(listOf("error:On-device model not installed (see setup)", "finished"), await())
        val model = File(app.filesDir, "offline_model").toPath()
        Files.createSymbolicLink(model, Paths.get("/usr/share/pocketsphinx/model/en-us"))
        // With the server stopped, the second run can only succeed on the linked on-device model.
        server.stop()
        pipeline().process(wav, "")
        val (raw, finished) = await()
        assertTrue(raw, raw.startsWith("raw:") && "are you" in raw && finished == "finished")
    }

    @Test
    fun failuresGiveTheirMessages() {
        val silence = File(tmp.root, "silence.wav")
        // sox -n makes one second of silent 16 kHz mono 16-bit audio.
        sh("sox", "-n", "-r", "16000", "-c", "1", "-b", "16", silence.path, "trim", "0", "1")
        network(validated = false)
        pipeline().process(silence.readBytes(), "")
        assertEquals(listOf("error:No network connection", "finished"), await())
        network(validated = true)
        // An empty Groq key gives the missing-key message, so an empty value is treated as absent.
        keys.save("transcription_api_key_groq", "")
        pipeline().process(silence.readBytes(), "")
        assertEquals(listOf("error:Add transcription key in the Bidet AI app", "finished"), await())
        keys.save("transcription_api_key_groq", "k")
        pipeline().process(silence.readBytes(), "")
        // With network and key in place, a second of silence gives "No clear speech detected".
        assertEquals(listOf("error:No clear speech detected", "finished"), await())
        // TranscriptionFailurePolicy.userMessage maps HTTP 401, HTTP 429 and socket timeouts to
        // these texts.
        val policy = TranscriptionFailurePolicy
        assertEquals("API key rejected; check it in the Bidet AI app", policy.userMessage(CloudHttpException(401, "")))
        assertEquals("Rate limit reached; try again in a minute", policy.userMessage(CloudHttpException(429, "")))
        assertEquals("Transcription service timed out", policy.userMessage(SocketTimeoutException()))
    }

    @Test
    fun mergerDropsTheOverlap() {
        // The merge drops the overlap at the start of each chunk even when case and punctuation
        // differ ("at the" and "At the station."). It skips the empty chunk and keeps "the
        // station." only once.
        val chunks = listOf("so we met at the", "At the station.", "", "the station. Then home", "we left")
        assertEquals("so we met at the station. Then home we left", TranscriptMerger.merge(chunks))
    }
}
