package com.belnevex.voice.pipeline

/** Trims recognizer text; returns null when nothing but whitespace remains. */
object TranscriptSanity {
    /**
     * "  " gives null, and " hi " gives "hi".
     */
    fun usable(text: String): String? = text.trim().ifBlank { null }
}
