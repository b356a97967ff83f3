package app.keyboard

import java.io.File

/**
 * Uncertain shutdown: the raw PCM file is preserved for recovery, with
 * the [reason] it could not be finalized.
 */
data class Recoverable(val pcmFile: File, val reason: String) : CaptureResult
