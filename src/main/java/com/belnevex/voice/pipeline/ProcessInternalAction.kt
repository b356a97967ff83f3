package com.belnevex.voice.pipeline

import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

// Timeout callback used by processInternal; kind 0 runs the transcription handler,
// any other value runs the cleanup handler.
class ProcessInternalAction<T>(
    private val cancelled: AtomicBoolean,
    private val pipeline: DictationPipeline,
    private val resultRef: Ref.ObjectRef<T?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        return when (kind) {
            // Kind 0 handles the transcription timeout; every other kind runs cleanup. Both share
            // cancelled and resultRef.
            0 -> onSttTimeout(cancelled, pipeline, resultRef)
            else -> onCleanupTimeout(cancelled, pipeline, resultRef)
        }
    }
}
