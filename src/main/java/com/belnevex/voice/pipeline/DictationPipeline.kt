/*
 * Turns recorded dictation into text, using either on-device recognition or a cloud speech
 * service, and can then send the raw transcript through an LLM cleanup step that has a fallback.
 * The public process and processFile methods each pass a transcription lambda to processInternal.
 * processInternal checks the network, the keys or the model first, then launches one coroutine
 * that guards transcription and cleanup with stall watchdogs and reports through
 * PipelineCallbacks. A per-run AtomicBoolean is shared between watchdog timeouts and the
 * coroutine's finally block, so onProcessingFinished is delivered once per launched run. Long
 * files are cut into overlapping chunks, each sent with one retry on IOException. Progress is
 * saved to a checkpoint store after every chunk, and the chunk texts are merged at the end.
 */
package com.belnevex.voice.pipeline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import cloud.GeminiStt
import cloud.GroqStt
import cloud.LlmCleanup
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.stt.OfflineSttEngine
import com.belnevex.voice.stt.TranscriptMerger
import com.belnevex.voice.stt.WavPcmReader
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import config.AppPreferences
import config.ApiKeyStore
import config.LlmProvider
import config.TranscriptionProvider

/** End-to-end: audio -> STT (Gemini/Groq) -> LLM cleanup, or offline-only STT. */
class DictationPipeline(context: Context, private val callbacks: PipelineCallbacks) {

    private val appContext = context.applicationContext
    private val keyStore = ApiKeyStore(appContext.applicationContext)
    private val voicePrefs = AppPreferences(appContext)
    private val pipelineJob = Job()
    /**
     * Every run and its coroutines are children of pipelineJob, so cancel() stops them all.
     * Main.immediate runs callbacks on the main thread without re-dispatching when the caller is
     * already there.
     */
    private val scope = CoroutineScope(pipelineJob + Dispatchers.Main.immediate)
    /**
     * Lazy, so the on-device engine is only built once the offline path or a model-availability
     * check needs it.
     */
    private val offlineStt by lazy { OfflineSttEngine(appContext) }
    private val checkpointStore by lazy {
        TranscriptionCheckpointStore(File(appContext.filesDir, "transcription_checkpoints"))
    }

    /**
     * Overwritten by each run that produces usable text, and read back through lastInjectedRaw and
     * lastExistingSnapshot.
     */
    private var lastRawTranscript: String = ""
    private var lastExistingText: String = ""

    companion object {
        private const val TAG = "DictationPipeline"
        /**
         * Chunk length is in seconds of audio, converted to samples with the file's sample rate.
         * At 16 kHz a Groq chunk is 7,680,000 samples, and the 2-second overlap is 32,000 samples.
         */
        private const val GROQ_CLOUD_CHUNK_SECONDS = 480
        private const val GEMINI_CLOUD_CHUNK_SECONDS = 300
        private const val CLOUD_OVERLAP_SECONDS = 2
        private const val CLOUD_TRANSCRIPTION_ATTEMPTS = 2
        private const val CLOUD_TRANSCRIPTION_RETRY_DELAY_MS = 800L
        const val TRANSCRIPTION_TIMEOUT_MESSAGE = "Transcription timed out"
        const val CLEANUP_TIMEOUT_MESSAGE = "Cleanup timed out; raw transcript kept"
        /**
         * Stall limits handed to the watchdogs. Transcription heartbeats come at start and from
         * every file-chunk progress callback.
         */
        const val TRANSCRIPTION_STALL_TIMEOUT_MS = 150_000L
        const val CLEANUP_STALL_TIMEOUT_MS = 90_000L
    }

    /**
     * The when is exhaustive over the enum, so a new provider will not compile until it gets a
     * chunk length here.
     */
    private fun cloudChunkSeconds(provider: TranscriptionProvider): Int =
        when (provider) {
            TranscriptionProvider.GEMINI -> GEMINI_CLOUD_CHUNK_SECONDS
            TranscriptionProvider.GROQ -> GROQ_CLOUD_CHUNK_SECONDS
        }

    /**
     * Needs both INTERNET and VALIDATED on the active network. With no active network or no
     * capabilities it returns false.
     */
    internal fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Checks the transcription key first. The cleanup key is only blamed when cleanup is enabled,
     * and any other failure of hasKeysFor falls through to the generic message.
     */
    private fun missingKeyMessage(cleanupEnabled: Boolean): String =
        when {
            !keyStore.hasTranscriptionKey() -> "Add transcription key in the Bidet AI app"
            cleanupEnabled && (
                keyStore.cleanupKey().isNullOrBlank()
                ) -> "Add cleanup key in the Bidet AI app"
            else -> "Add API keys in the Bidet AI app"
        }

    /**
     * A forced offline run uses the on-device engine only when its model is installed; otherwise
     * it goes to the cloud path. Without forcing, the stored preference decides.
     */
    private fun offlineSttPath(forceOffline: Boolean): Boolean =
        if (forceOffline) offlineStt.isModelAvailable()
        else voicePrefs.prefs.getBoolean("offline_stt_enabled", false)

    fun process(
        wavBytes: ByteArray,
        existingText: String,
        forceOffline: Boolean = false,
        autoCleanup: Boolean? = null
    ) = processInternal(existingText, forceOffline, { heartbeat ->
        heartbeat()
        if (offlineSttPath(forceOffline)) return@processInternal offlineStt.transcribe(wavBytes)
        val provider = keyStore.transcriptionProvider()
        // Reads the provider twice. The key is looked up for the second read.
        val transcriptionKey = keyStore.keyFor(keyStore.transcriptionProvider()) ?: error("Missing transcription key")
        // The whole in-memory buffer goes to the cloud in one request, with no chunking, on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { transcribeCloud(provider, transcriptionKey, wavBytes, whisperVocabPrompt()) }
    }, autoCleanup, source = "memory", inputBytes = wavBytes.size.toLong())

    fun processFile(
        wavFile: File,
        existingText: String,
        forceOffline: Boolean = false,
        autoCleanup: Boolean? = null,
        onProgress: ((Int, Int) -> Unit)? = null
    ) = processInternal(existingText, forceOffline, { heartbeat ->
        heartbeat()
        // Wraps progress so that every chunk both resets the stall watchdog and reaches the
        // caller's optional listener.
        val progressWithHeartbeat: (Int, Int) -> Unit = { chunk, total ->
            heartbeat()
            onProgress?.invoke(chunk, total)
        }
        if (offlineSttPath(forceOffline)) {
            offlineStt.transcribeFile(wavFile, progressWithHeartbeat)
        } else {
            withContext(Dispatchers.IO) {
                transcribeFileCloudChunked(wavFile, progressWithHeartbeat)
            }
        }
    }, autoCleanup, source = "file", inputBytes = wavFile.length())

    private fun processInternal(
        existingText: String,
        forceOffline: Boolean,
        transcribe: suspend (() -> Unit) -> String,
        autoCleanupOverride: Boolean? = null,
        source: String,
        inputBytes: Long
    ) {
        // The transcription lambda calls offlineSttPath again, so the path chosen here and the one
        // the lambda takes both depend on the same preference and model state.
        val offline = offlineSttPath(forceOffline)
        val autoCleanup =
            autoCleanupOverride ?: voicePrefs.prefs.getBoolean("auto_cleanup_enabled", false)
        // Each failed precondition reports an error and onProcessingFinished, then returns without
        // launching anything.
        if (offline) {
            if (!offlineStt.isModelAvailable()) {
                callbacks.onError("On-device model not installed (see setup)")
                callbacks.onProcessingFinished()
                return
            }
        } else {
            if (!isOnline()) {
                callbacks.onError("No network connection")
                callbacks.onProcessingFinished()
                return
            }
            if (!keyStore.hasKeysFor(autoCleanup)) {
                callbacks.onError(missingKeyMessage(autoCleanup))
                callbacks.onProcessingFinished()
                return
            }
        }
        lastExistingText = existingText
        // Set by whichever reports the outcome first, a watchdog timeout or the finally block, so
        // onProcessingFinished is not sent twice.
        val terminalDelivered = AtomicBoolean(false)
        // The job is declared before it is built and started lazily because the watchdog's timeout
        // lambda must refer to it. It only starts once the assignment is complete.
        lateinit var processingJob: Job
        processingJob = scope.launch(start = CoroutineStart.LAZY) {
        val pipelineStarted = SystemClock.elapsedRealtime()
        callbacks.onProcessingStarted()
        val watchdog = TranscriptionLivenessWatchdog(
            scope = scope,
            timeoutMs = TRANSCRIPTION_STALL_TIMEOUT_MS,
            onTimeout = { deliverTimeout(terminalDelivered, processingJob, TRANSCRIPTION_TIMEOUT_MESSAGE, PipelineCallbacks::onError) }
        )
        try {
            val started = SystemClock.elapsedRealtime()
            val provider = if (offline) "offline" else keyStore.transcriptionProvider().name
            Log.i(TAG, "Pipeline STT start: engine=$provider source=$source inputBytes=$inputBytes")
            val recognized = transcribe(watchdog::heartbeat)
            // usable may return null or blank, and the watchdog is finished only after the
            // recognizer has returned.
            val raw = TranscriptSanity.usable(recognized)
            watchdog.finish()
            Log.i(
                TAG,
                "Pipeline STT accepted: engine=${if (offline) "offline" else keyStore.transcriptionProvider().name} " +
                    "source=$source durationMs=${SystemClock.elapsedRealtime() - started}"
            )
            if (raw.isNullOrBlank()) {
                callbacks.onError("No clear speech detected")
                return@launch
            }
            // With cleanup on, the recognizer output is kept as is. Without cleanup, it is first
            // passed through GenuineRawText, which can leave it blank.
            val rawText = if (autoCleanup) raw else GenuineRawText.fromRecognizer(raw)
            if (rawText.isBlank()) {
                callbacks.onError("No clear speech detected")
                return@launch
            }
            lastRawTranscript = rawText
            callbacks.onRawTranscript(rawText)

            // && binds tighter than ||, so this means autoCleanup and (cloud run, or online with
            // cleanup keys). Cloud runs already passed hasKeysFor(autoCleanup) above, and offline
            // runs only clean up when the network and keys are present.
            if (autoCleanup && !offline || (autoCleanup && isOnline() && keyStore.hasKeysFor(true))) {
                val cleanupWatchdog = TranscriptionLivenessWatchdog(
                    scope = scope,
                    timeoutMs = CLEANUP_STALL_TIMEOUT_MS,
                    onTimeout = {
                        deliverTimeout(terminalDelivered, processingJob, CLEANUP_TIMEOUT_MESSAGE, PipelineCallbacks::onRemediationFailed)
                    }
                )
                try {
                    val cleaned = withContext(Dispatchers.IO) { remediateWithFallback(existingText, rawText) }
                    cleanupWatchdog.finish()
                    if (cleaned.isNotBlank()) callbacks.onCleanedTranscript(cleaned)
                } catch (e: CancellationException) {
                    cleanupWatchdog.finish()
                    throw e
                } catch (e: Exception) {
                    cleanupWatchdog.finish()
                    Log.w(TAG, "Remediation failed after successful STT", e)
                    callbacks.onRemediationFailed(e.message ?: "Cleanup unavailable")
                }
            }
        } catch (e: CancellationException) {
            // A timeout already reported the outcome; otherwise let the cancellation propagate.
            if (!terminalDelivered.get()) throw e
        } catch (e: Exception) {
            // Any non-cancellation failure from transcription, such as an IOException after the
            // retry, lands here. A diagnostic code is logged and a user message is chosen by the
            // policy.
            val durationMs = SystemClock.elapsedRealtime() - pipelineStarted
            Log.e(
                TAG,
                "Pipeline failed: source=$source durationMs=$durationMs error=${TranscriptionFailurePolicy.diagnosticCode(e)}"
            )
            callbacks.onError(TranscriptionFailurePolicy.userMessage(e))
        } finally {
            watchdog.finish()
            // If a timeout already delivered the outcome, the flag is set and this second finish
            // is skipped.
            if (terminalDelivered.compareAndSet(false, true)) {
                callbacks.onProcessingFinished()
            }
        }
        }
        processingJob.start()
    }

    /** A watchdog timeout; the try/finally ensures finished and cancel still happen if [report] throws. */
    internal fun deliverTimeout(delivered: AtomicBoolean, job: Job?, message: String, report: PipelineCallbacks.(String) -> Unit) {
        // Only the first terminal report wins. report is called with callbacks as its receiver,
        // for example PipelineCallbacks::onError with the timeout message.
        if (delivered.compareAndSet(false, true)) {
            try {
                callbacks.report(message)
            } finally {
                callbacks.onProcessingFinished()
                job?.cancel()
            }
        }
    }

    private suspend fun remediateWithFallback(existingText: String, rawText: String): String {
        val cleanup = keyStore.cleanupProvider()
        val cleanupKey = keyStore.cleanupKey() ?: error("Missing cleanup API key")
        val model = voicePrefs.cleanupModel()
        val vocab = voicePrefs.vocabulary()
        return try {
            LlmCleanup(cleanupKey, cleanup, model, vocab)
                .clean(existingText, rawText)
        } catch (e: Exception) {
            // A failed primary cleanup falls back to Groq when a Groq key is available.
            val groqKey = if (keyStore.transcriptionProvider() == TranscriptionProvider.GROQ)
                keyStore.keyFor(TranscriptionProvider.GROQ) else null
            if (cleanup == LlmProvider.GROQ || groqKey.isNullOrBlank()) throw e
            Log.w(TAG, "Primary cleanup failed, falling back to Groq", e)
            LlmCleanup(groqKey, LlmProvider.GROQ, model, vocab)
                .clean(existingText, rawText)
        }
    }

    /**
     * Makes two attempts, retrying only IOException. Other exceptions escape at once. Two
     * IOExceptions in a row are one failure, an 800 ms wait, a second failure, and then the second
     * exception is thrown.
     */
    private suspend fun transcribeCloud(
        provider: TranscriptionProvider,
        key: String,
        bytes: ByteArray,
        prompt: String
    ): String {
        var lastConnectionFailure: IOException? = null
        repeat(CLOUD_TRANSCRIPTION_ATTEMPTS) { index ->
            val attempt = index + 1
            val started = SystemClock.elapsedRealtime()
            try {
                val result = transcribeCloudOnce(provider, key, bytes, prompt)
                Log.i(
                    TAG,
                    "Cloud STT finished: provider=${provider.name} attempt=$attempt " +
                        "inputBytes=${bytes.size} durationMs=${SystemClock.elapsedRealtime() - started}"
                )
                return result
            } catch (e: IOException) {
                lastConnectionFailure = e
                if (attempt == CLOUD_TRANSCRIPTION_ATTEMPTS) throw e
                Log.w(
                    TAG,
                    "Cloud STT connection failure: provider=${provider.name} attempt=$attempt " +
                        "inputBytes=${bytes.size} durationMs=${SystemClock.elapsedRealtime() - started} " +
                        "error=${e::class.simpleName}; retrying once"
                )
                delay(CLOUD_TRANSCRIPTION_RETRY_DELAY_MS)
            }
        }
        throw lastConnectionFailure ?: IOException("Cloud transcription unavailable")
    }

    private suspend fun transcribeCloudOnce(
        provider: TranscriptionProvider,
        key: String,
        bytes: ByteArray,
        prompt: String
    ): String =
        when (provider) {
            TranscriptionProvider.GEMINI -> GeminiStt(key).transcribe(prompt, bytes).text
            TranscriptionProvider.GROQ -> GroqStt(key).transcribe(bytes, prompt).text
        }

    private suspend fun transcribeFileCloudChunked(
        file: File,
        onProgress: ((Int, Int) -> Unit)?
    ): String {
        val provider = keyStore.transcriptionProvider()
        val key = keyStore.keyFor(keyStore.transcriptionProvider()) ?: error("Missing transcription key")
        val reader = WavPcmReader(file)
        val totalSamples = reader.totalSamples
        // A file with no samples yields an empty transcript without contacting the provider.
        if (totalSamples <= 0L) return ""

        val prompt = whisperVocabPrompt()
        val chunkSamples = reader.sampleRate * cloudChunkSeconds(provider)
        val overlapSamples = reader.sampleRate * CLOUD_OVERLAP_SECONDS
        val stepSamples = (chunkSamples - overlapSamples).coerceAtLeast(1)
        // totalChunks is ceiling math over the step. At 16 kHz with Groq, 10,000,000 samples leave
        // a remainder of 2,320,000 after the first chunk. With a step of 7,648,000 that is 1 extra
        // step, so 2 chunks.
        val totalChunks = if (totalSamples <= chunkSamples) 1
        else {
            val remainder = reader.totalSamples - chunkSamples.toLong()
            val extraSteps = (remainder + stepSamples - 1) / stepSamples
            1 + extraSteps.toInt()
        }
        val plan = TranscriptionCheckpointStore.Plan(
            file = file,
            provider = provider.name,
            fileSizeBytes = file.length(),
            lastModifiedEpochMs = file.lastModified(),
            totalSamples = reader.totalSamples,
            sampleRate = reader.sampleRate,
            chunkSamples = chunkSamples,
            overlapSamples = overlapSamples,
            totalChunks = totalChunks
        )
        // A checkpoint matching this plan restores earlier chunk texts and the next offset, and
        // chunk numbering continues after the completed count.
        val checkpoint = checkpointStore.load(plan)
        val chunks = mutableListOf<String>()
        chunks.addAll(checkpoint?.chunkTexts.orEmpty())
        var offsetSamples = checkpoint?.nextOffsetSamples ?: 0L
        val completedChunks = checkpoint?.completedChunks ?: 0
        if (completedChunks > 0) {
            Log.i(TAG, "Resuming ${file.name} after $completedChunks/$totalChunks completed chunks")
        }

        var chunkIndex = completedChunks
        while (offsetSamples < reader.totalSamples) {
            chunkIndex += 1
            onProgress?.invoke(chunkIndex, totalChunks)
            // The final chunk is shortened to the samples left. In the example, the second chunk
            // reads 2,352,000 samples from offset 7,648,000.
            val samplesToRead = minOf(
                chunkSamples,
                (reader.totalSamples - offsetSamples).toInt()
            )
            val pcm = reader.readPcmBytesAt(offsetSamples, samplesToRead)
            if (pcm.isEmpty()) throw IOException("Could not read transcription audio chunk")
            // Each PCM slice is wrapped as a WAV file on its own before upload.
            val wavChunk = RecordingStore.wavBytes(pcm)
            // Unusable chunk text is stored as an empty string, so the list keeps one entry per
            // chunk. The blanks are dropped only at merge time.
            chunks.add(TranscriptSanity.usable(transcribeCloud(provider, key, wavChunk, prompt)).orEmpty())
            // A chunk that reaches the end snaps the offset to totalSamples and ends the loop.
            // Otherwise the offset advances by the step, so the next chunk repeats the last 2
            // seconds of this one.
            offsetSamples = when {
                offsetSamples + samplesToRead >= reader.totalSamples -> reader.totalSamples
                else -> (offsetSamples + stepSamples).coerceAtMost(reader.totalSamples)
            }
            // Saved after every chunk, so a failure mid-file keeps completed chunks for a later
            // run with the same plan.
            checkpointStore.save(
                plan,
                TranscriptionCheckpointStore.Progress(offsetSamples, chunks.toList())
            )
        }
        return chunks.filter { it.isNotBlank() }.let { TranscriptMerger.merge(it) }
    }

    /**
     * The say-action keywords are split on commas and trimmed. When the builder returns null, the
     * prompt is an empty string.
     */
    private fun whisperVocabPrompt(): String =
        TranscriptionVocabularyPrompt.build(
            includeSayActionKeywords = voicePrefs.prefs.getBoolean("say_action_enabled", true),
            sayActionKeywords = voicePrefs.sayKeywords().split(',').map { it.trim() },
            customTerms = voicePrefs.customTerms()
        ) ?: ""

    fun buildReplaceText(cleanedFullText: String): String = cleanedFullText

    /**
     * Once this job is cancelled, coroutines launched later in the same scope are cancelled
     * immediately, so the pipeline is not reusable afterwards.
     */
    fun cancel() {
        pipelineJob.cancel()
    }

    fun lastExistingSnapshot(): String = lastExistingText

    fun lastInjectedRaw(): String = lastRawTranscript

    /**
     * Drops any saved chunk progress for this file.
     */
    fun markFilePersisted(wavFile: File) {
        checkpointStore.clear(wavFile)
    }
}
