package com.belnevex.voice.ime

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast
import app.keyboard.ActionHandler
import app.keyboard.ActionSupplier
import app.keyboard.AppPackages
import app.keyboard.BidetInsertion
import app.keyboard.ClickListener
import app.keyboard.CommitCleanedTask
import app.keyboard.DictationBarView
import app.keyboard.Finalized
import app.keyboard.ImeAudioRecorder
import app.keyboard.ImeState
import app.keyboard.InputFieldKey
import app.keyboard.InputTarget
import app.keyboard.ParsedVoiceAction
import app.keyboard.RecognitionState
import app.keyboard.Recoverable
import app.keyboard.ServiceFactory
import app.keyboard.TextInserter
import app.keyboard.TextMode
import app.keyboard.clickSendCheck
import app.keyboard.delayedIdleReset
import app.keyboard.partialTranscriber
import app.keyboard.resetSendState
import app.keyboard.silenceMonitor
import app.stt.SttParams
import com.belnevex.voice.R
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.RoutedCallback
import com.belnevex.voice.pipeline.DictationPipeline
import com.belnevex.voice.pipeline.PipelineCallbacks
import com.belnevex.voice.stt.OfflineSttEngine
import config.AppPreferences
import config.CleanupMode
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The voice keyboard: shows DictationBarView, records while a mic is held (or after a quick tap
 * until the next press), runs the recording through DictationPipeline and inserts the text at the
 * cursor; in CLEAN mode the raw text is swapped for the cleaned text when it arrives.
 */
class BidetImeService : InputMethodService(), PipelineCallbacks {
    /** The newest dictation, inserted again by a tap on the transcript area. */
    data class LastDictation(val text: String, val language: String)

    var state = ImeState.IDLE
    var keyboardView: DictationBarView? = null
    var secureField = false
    lateinit var voicePrefs: AppPreferences
    val textInserter = TextInserter()
    var insertedText: String? = null
    var lastInsertion: BidetInsertion? = null
    var inputMode = CleanupMode.RAW
    var targetPackage: String? = null
    var deferredText: String? = null
    internal var deferredTarget: InputTarget? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var recordJob: Job? = null
    internal lateinit var recorderSession: ImeAudioRecorder
    /** Reset by every chunk at or above the silence threshold; the silence monitor counts from it. */
    @Volatile var recordStartedAt = 0L
    var silenceWarned = false
    var toneGenerator: ToneGenerator? = null
    /** Set when a press stopped the recording, so that press's release does nothing. */
    var ignoreNextRelease = false
    var lastDictation: LastDictation? = null

    private lateinit var pipeline: DictationPipeline
    private var generation = 0L
    private var captureJobs: List<Job> = emptyList()
    private var processingWav: File? = null
    private var processingTarget: InputTarget? = null
    private var processingStarted = false
    private var rawTranscript = ""
    /** The raw text committed in CLEAN mode, waiting to be swapped for the cleaned text. */
    private var committedRaw: String? = null
    private var pendingAction: String? = null
    private var finishMessage: String? = null

    override fun onCreate() {
        super.onCreate()
        voicePrefs = AppPreferences(this)
        SttParams.appContext = applicationContext
        recorderSession = ServiceFactory(0, this)() as ImeAudioRecorder
        pipeline = DictationPipeline(this, this)
    }

    override fun onCreateInputView(): View {
        ActionSupplier(0)()
        val bar = DictationBarView(this, this)
        // The transcript text takes double taps for the saved dictation; the rest of the area
        // keeps the bar's own tap for the last dictation.
        bar.transcriptView.setOnClickListener(ClickListener(bar, 0))
        keyboardView = bar
        return bar
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        generation++
        targetPackage = info.packageName
        secureField = isPassword(info.inputType)
        inputMode = info.packageName?.let { voicePrefs.perAppModes()[it] } ?: voicePrefs.defaultMode()
        keyboardView?.let { bar ->
            bar.mode = if (inputMode == CleanupMode.CLEAN) TextMode.CLEAN else TextMode.RAW
            bar.micEnabled = !secureField
            if (!secureField && state == ImeState.IDLE) bar.setStatus(null)
        }
    }

    override fun onWindowShown() {
        super.onWindowShown()
        scope.launch { resetSendState(this@BidetImeService, true) }
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        scope.launch { resetSendState(this@BidetImeService, false) }
    }

    override fun onDestroy() {
        captureJobs.forEach { it.cancel() }
        recorderSession.stopAndFinalize(false)
        pipeline.cancel()
        scope.cancel()
        toneGenerator?.release()
        super.onDestroy()
    }

    private fun isPassword(inputType: Int): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    internal fun captureInputTarget(): InputTarget? {
        val connection = currentInputConnection ?: return null
        val info = currentInputEditorInfo ?: return null
        return InputTarget(
            connection, generation, info.packageName, info.fieldId, info.inputType, info.imeOptions,
            info.privateImeOptions, inputMode,
            connection.getTextBeforeCursor(EXISTING_TEXT_CHARS, 0)?.toString().orEmpty(),
        )
    }

    /**
     * The current connection when it still belongs to [target]'s field; with no target, the
     * current connection only when [synth] is set.
     */
    internal fun validConnection(target: InputTarget?, synth: Boolean): InputConnection? {
        val current = captureInputTarget() ?: return null
        if (target == null) return if (synth) current.connection else null
        return current.connection.takeIf { toFieldKey(current) == toFieldKey(target) }
    }

    /** Inserts [text] at the cursor; when it can't be inserted it is saved, with a notification. */
    fun deliverTranscript(text: String, message: String) {
        val target = captureInputTarget()
        val inserted = if (target != null && !secureField) textInserter.insert(target.connection, text) else null
        if (target != null && inserted != null) {
            insertedText = inserted
            lastInsertion = BidetInsertion(toFieldKey(target), inserted)
        } else {
            saveTranscript(text)
        }
        keyboardView?.setStatus(message)
    }

    /** Keeps [text] as the saved dictation, with a notification that tells where it is. */
    private fun saveTranscript(text: String) {
        voicePrefs.setSavedTranscript(text)
        getSystemService(NotificationManager::class.java)?.apply {
            createNotificationChannel(NotificationChannel(CHANNEL_ID, "Saved dictation", NotificationManager.IMPORTANCE_DEFAULT))
            notify(
                SAVED_NOTIFICATION_ID,
                Notification.Builder(this@BidetImeService, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle("Dictation saved")
                    .setContentText("Double-tap the keyboard's transcript to insert it")
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    fun cancelSavedNotification() {
        getSystemService(NotificationManager::class.java)?.cancel(SAVED_NOTIFICATION_ID)
    }

    /**
     * Splits a trailing say-action keyword (or "undo") off [text]: the keyword (null when there is
     * none), the parsed action, and the text to insert.
     */
    internal fun splitTrailingAction(text: String, target: InputTarget?): Triple<String?, ParsedVoiceAction, String> {
        val prefs = voicePrefs.prefs
        val keywords = buildList {
            if (prefs.getBoolean("say_action_enabled", true)) addAll(voicePrefs.sayKeywords().split(',').map { it.trim() })
            if (prefs.getBoolean("undo_action_enabled", true)) add(UNDO_KEYWORD)
        }.filter { it.isNotEmpty() }
        val words = text.trim().split(Regex("\\s+"))
        val last = words.last().trim { !it.isLetterOrDigit() }
        val keyword = keywords.firstOrNull { it.equals(last, ignoreCase = true) }
            ?: return Triple(null, ParsedVoiceAction(text, null), text)
        val spoken = words.dropLast(1).joinToString(" ").trimEnd(',', ' ')
        return Triple(keyword, ParsedVoiceAction(spoken, keyword), spoken)
    }

    /** Runs the voice action split off the last dictation, once it is in the field. */
    fun runPendingAction() {
        val keyword = pendingAction ?: return
        pendingAction = null
        val target = captureInputTarget() ?: return
        if (keyword.equals(UNDO_KEYWORD, ignoreCase = true)) {
            val undo = lastInsertion
            val before = target.connection.getTextBeforeCursor(undo?.committedText?.length ?: 0, 0)?.toString()
            if (undo != null && undo.field == toFieldKey(target) && before == undo.committedText) {
                target.connection.deleteSurroundingText(undo.committedText.length, 0)
                lastInsertion = null
                keyboardView?.setStatus("Undone")
            } else {
                keyboardView?.setStatus("Nothing to undo")
            }
            return
        }
        performSend(target.packageName.orEmpty(), 1, target, lastInsertion)
    }

    /**
     * Sends the field with its editor action (Enter when it has none). Assistant and browser apps
     * send on Enter without a recorded send click, so only other apps are checked.
     */
    internal fun performSend(expectedPackage: String, attempt: Int, target: InputTarget?, pending: BidetInsertion?) {
        val connection = validConnection(target, true) ?: return
        val action = (target?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
        if (action in SEND_ACTIONS) {
            connection.performEditorAction(action)
        } else {
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
        if (AppPackages.isExcludedPackage(expectedPackage)) {
            lastInsertion = null
            keyboardView?.setStatus("Sent")
            return
        }
        scope.launch(Dispatchers.IO) { clickSendCheck(this@BidetImeService, expectedPackage, attempt, target, pending) }
    }

    /** Starts a capture; with autoStart false it only re-arms the idle bar. */
    fun startRecording(autoStart: Boolean) {
        if (state != ImeState.IDLE || secureField) return
        if (!autoStart) {
            keyboardView?.state = RecognitionState.IDLE
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, MicPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            keyboardView?.setStatus("Allow the microphone, then try again")
            return
        }
        if ((ServiceFactory(2, this)() as Long) < MIN_FREE_BYTES) {
            keyboardView?.setStatus("Storage is full - free some space to record")
            return
        }
        val threshold = voicePrefs.prefs.getInt("silence_threshold", 6)
        val started = recorderSession.start { level ->
            if (level >= threshold) recordStartedAt = SystemClock.elapsedRealtime()
            mainHandler.post { showLevel(level) }
        }
        if (!started) {
            keyboardView?.setStatus(recorderSession.lastError ?: "Microphone unavailable")
            return
        }
        state = ImeState.REC_HOLD
        recordJob = null
        recordStartedAt = SystemClock.elapsedRealtime()
        silenceWarned = false
        keyboardView?.state = RecognitionState.RECORDING
        keyboardView?.setStatus("Listening…")
        val sessionId = UUID.randomUUID().toString()
        val prefs = voicePrefs.prefs
        captureJobs = listOfNotNull(
            // Live partials while recording.
            scope.launch { partialTranscriber(this, this@BidetImeService, sessionId) },
            if (!prefs.getBoolean("silence_autostop_enabled", true)) null
            else scope.launch { silenceMonitor(this, this@BidetImeService, prefs.getInt("silence_warn_ms", 10000), voicePrefs.silenceStop()) },
        )
    }

    private fun showLevel(level: Int) {
        val waveform = keyboardView?.waveform ?: return
        val levels = waveform.levels
        System.arraycopy(levels, 1, levels, 0, levels.size - 1)
        levels[levels.size - 1] = (level / 30f).coerceAtMost(1f)
        waveform.invalidate()
    }

    /** Stops the capture and hands the recording to the pipeline. */
    fun stopQuickCapture() {
        if (state != ImeState.REC_HOLD && state != ImeState.REC_TAP) return
        captureJobs.forEach { it.cancel() }
        captureJobs = emptyList()
        state = ImeState.PROCESSING
        keyboardView?.state = RecognitionState.PROCESSING
        keyboardView?.setStatus("Transcribing…")
        val target = captureInputTarget()
        val done = RoutedCallback(this, 1)
        scope.launch(Dispatchers.IO) {
            when (val result = recorderSession.stopAndFinalize(false)) {
                is Finalized -> mainHandler.post { transcribe(result.wavFile, target) }
                is Recoverable -> {
                    DictationService.start(this@BidetImeService, listOf(result.pcmFile))
                    done("Recording kept - transcribing it in the background")
                }
                else -> done("Nothing was recorded")
            }
        }
    }

    private fun transcribe(wav: File, target: InputTarget?) {
        processingWav = wav
        processingTarget = target
        processingStarted = false
        committedRaw = null
        pendingAction = null
        finishMessage = null
        // Without a validated network the on-device model transcribes, when it is installed.
        val offline = !pipeline.isOnline() && (ServiceFactory(1, this)() as OfflineSttEngine).isModelAvailable()
        pipeline.processFile(wav, target?.existingText.orEmpty(), offline, autoCleanup = inputMode == CleanupMode.CLEAN)
    }

    /** Ends processing: back to idle with [message] (the prompt when null), re-armed shortly after. */
    fun finish(message: String?) {
        state = ImeState.IDLE
        keyboardView?.state = RecognitionState.IDLE
        keyboardView?.setStatus(message)
        recordJob?.cancel()
        recordJob = scope.launch { delayedIdleReset(this@BidetImeService) }
    }

    fun showHint(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun openSettings() {
        keyboardView?.let { ActionHandler(it, 0)() }
    }

    fun switchToNextKeyboard() {
        keyboardView?.let { ActionHandler(it, 1)() }
    }

    fun toggleDictationMode() {
        keyboardView?.let { ClickListener(it, 1).onClick(it.modeLabel) }
    }

    fun commitDeferredCleaned() {
        keyboardView?.let { ClickListener(it, 2).onClick(it.cleanedButton) }
    }

    override fun onProcessingStarted() {
        processingStarted = true
        keyboardView?.setStatus("Transcribing…")
    }

    override fun onRawTranscript(text: String) {
        rawTranscript = text
        lastDictation = LastDictation(text, Locale.getDefault().displayLanguage)
        processingWav?.let { pipeline.markFilePersisted(it); RecordingStore.discardRecording(it) }
        processingWav = null
        val target = processingTarget
        val (keyword, _, spoken) = splitTrailingAction(text, target)
        pendingAction = keyword
        if (spoken.isBlank()) {
            runPendingAction()
            return
        }
        val connection = validConnection(target, true)
        val inserted = connection?.let { textInserter.insert(it, spoken) }
        val field = target ?: captureInputTarget()
        if (inserted == null || field == null) {
            pendingAction = null
            saveTranscript(spoken)
            finishMessage = "Field changed - dictation saved; double-tap here to insert it"
            return
        }
        insertedText = inserted
        lastInsertion = BidetInsertion(toFieldKey(field), inserted)
        if (inputMode == CleanupMode.CLEAN) committedRaw = inserted else runPendingAction()
    }

    override fun onCleanedTranscript(text: String) {
        val committed = committedRaw ?: return
        committedRaw = null
        lastDictation = LastDictation(text, Locale.getDefault().displayLanguage)
        CommitCleanedTask(this, processingTarget, rawTranscript, committed, splitTrailingAction(text, processingTarget).third)()
    }

    override fun onRemediationFailed(message: String) {
        committedRaw = null
        finishMessage = message
        runPendingAction()
    }

    override fun onError(message: String) {
        val wav = processingWav
        // A recording that reached the recognizer but failed is transcribed later in the background.
        finishMessage = if (wav != null && processingStarted && message != NO_SPEECH_MESSAGE) {
            DictationService.start(this, listOf(wav))
            "$message - recording kept for later"
        } else {
            message
        }
    }

    override fun onProcessingFinished() {
        // Without a cleaned text the raw text stays, and its voice action runs now.
        if (committedRaw != null) {
            committedRaw = null
            runPendingAction()
        }
        processingTarget = null
        processingWav = null
        finish(finishMessage)
    }

    companion object {
        private const val CHANNEL_ID = "saved_dictation"
        private const val SAVED_NOTIFICATION_ID = 7101
        private const val EXISTING_TEXT_CHARS = 2000
        private const val MIN_FREE_BYTES = 5L * 1024 * 1024
        private const val UNDO_KEYWORD = "undo"
        private const val NO_SPEECH_MESSAGE = "No clear speech detected"
        private val SEND_ACTIONS = setOf(EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH)

        internal fun toFieldKey(target: InputTarget): InputFieldKey =
            InputFieldKey(target.packageName, target.fieldId, target.inputType, target.privateImeOptions)
    }
}
