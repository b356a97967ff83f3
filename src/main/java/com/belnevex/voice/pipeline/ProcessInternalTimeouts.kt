package com.belnevex.voice.pipeline

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/** The transcription watchdog's timeout; [resultRef] holds the processing job. */
internal fun <T> onSttTimeout(cancelled: AtomicBoolean, pipeline: DictationPipeline, resultRef: Ref.ObjectRef<T?>) =
    pipeline.deliverTimeout(
        cancelled, resultRef.element as Job?, DictationPipeline.TRANSCRIPTION_TIMEOUT_MESSAGE, PipelineCallbacks::onError
    )

/** The cleanup watchdog's timeout; the raw transcript stays. */
internal fun <T> onCleanupTimeout(cancelled: AtomicBoolean, pipeline: DictationPipeline, resultRef: Ref.ObjectRef<T?>) =
    pipeline.deliverTimeout(
        cancelled, resultRef.element as Job?, DictationPipeline.CLEANUP_TIMEOUT_MESSAGE, PipelineCallbacks::onRemediationFailed
    )
