package com.belnevex.voice.audio

/** The newest transcript, shared between the keyboard, the service and the app screen. */
object WalkTalkState {
    @Volatile var lastTranscript: String? = null
}
