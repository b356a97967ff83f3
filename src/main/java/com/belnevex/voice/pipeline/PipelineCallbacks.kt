package com.belnevex.voice.pipeline

/** What DictationPipeline reports while it processes a recording; called on the main thread. */
interface PipelineCallbacks {
    fun onProcessingStarted()
    fun onRawTranscript(text: String)
    fun onCleanedTranscript(text: String)
    fun onRemediationFailed(message: String)
    fun onError(message: String)
    fun onProcessingFinished()
}
