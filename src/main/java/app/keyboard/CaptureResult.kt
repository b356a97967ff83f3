package app.keyboard

import java.io.File

/** What a stop of [ImeAudioRecorder] left behind. */
sealed interface CaptureResult

/** Nothing was recording, so there was nothing to stop. */
object EmptyCapture : CaptureResult

/** The capture held no audio (or its file was gone) and was dropped. */
data class Discarded(val file: File?) : CaptureResult

/** How the recorder was shut down: nothing to stop, a normal stop, or a forced release. */
enum class StopOutcome { IDLE, CLEAN, FORCED_SAFE }
