package com.belnevex.voice.audio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.belnevex.voice.pipeline.DictationPipeline
import com.belnevex.voice.pipeline.PipelineCallbacks
import java.io.File

/**
 * Transcribes, one at a time, the recordings the keyboard could not finish, and keeps each
 * transcript as a saved draft. Stops itself when the queue is empty.
 */
class DictationService : Service(), PipelineCallbacks {

    private val queue = TranscriptionQueue()
    private val pipeline by lazy { DictationPipeline(this, this) }

    /** The WAV of the active job and the newest text the pipeline gave for it. */
    private var activeWav: File? = null
    private var activeText: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val paths = intent?.getStringArrayExtra(EXTRA_FILES).orEmpty()
        queue.enqueue(paths.map { File(it) })
        if (queue.activeJob() == null) startNext()
        return START_NOT_STICKY
    }

    private fun startNext() {
        val job = queue.startNext()
        if (job == null) {
            stopSelf()
            return
        }
        DeferredAction(0, this, job)()
    }

    override fun onProcessingStarted() {}

    override fun onRawTranscript(text: String) {
        activeText = text
    }

    override fun onCleanedTranscript(text: String) {
        activeText = text
    }

    override fun onRemediationFailed(message: String) {
        Log.w(TAG, "Cleanup failed, raw transcript kept: $message")
    }

    override fun onError(message: String) {
        Log.w(TAG, "Transcription of ${activeWav?.name} failed: $message")
    }

    /** Keeps the job's text, if any, and moves on; a failed recording stays on disk. */
    override fun onProcessingFinished() {
        val job = queue.activeJob() ?: return
        val text = activeText
        val wav = activeWav
        activeText = null
        activeWav = null
        if (text != null && wav != null) {
            RoutedCallback(this, 0)(text)
            pipeline.markFilePersisted(wav)
        }
        queue.complete(job.id)
        startNext()
    }

    override fun onDestroy() {
        queue.activeJob()?.let { queue.abort(it.id) }
        pipeline.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DictationService"
        private const val EXTRA_FILES = "files"

        /** Queues [files] (WAV, or raw PCM left by an uncertain stop) for transcription. */
        fun start(context: Context, files: List<File>) {
            val intent = Intent(context, DictationService::class.java)
                .putExtra(EXTRA_FILES, files.map { it.path }.toTypedArray())
            context.startService(intent)
        }

        /** Turns a raw capture into a WAV first, then hands the file to the pipeline. */
        fun runJob(service: DictationService, job: TranscriptionQueue.Job) {
            val file = job.wavFile
            val wav = try {
                if (file.extension == "pcm" || file.extension == "raw") RecordingStore.finalizeWav(file) else file
            } catch (e: Exception) {
                Log.w(TAG, "Could not finalize ${file.name}", e)
                service.onProcessingFinished()
                return
            }
            service.activeWav = wav
            service.pipeline.processFile(wav, "")
        }

        /** Keeps [text] as a saved transcript and as the newest transcript. */
        fun handleText(service: DictationService, text: String) {
            RecordingStore.saveDraft(service, text)
            WalkTalkState.lastTranscript = text
        }
    }
}
