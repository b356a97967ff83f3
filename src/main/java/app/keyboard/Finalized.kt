package app.keyboard

import com.belnevex.voice.audio.RecordingLease
import java.io.File

/** A usable recording was finalized into [wavFile]. */
data class Finalized(val wavFile: File, val retainedLease: RecordingLease?) : CaptureResult
