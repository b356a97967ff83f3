/*
 * Strips whitespace and any trailing run of punctuation, e.g. " ok?! " becomes "ok".
 */
package com.belnevex.voice.pipeline

object GenuineRawText {
    private const val AUTOMATIC_TERMINAL_PUNCTUATION = ".,!?;:…"

    fun fromRecognizer(text: String): String = text.trim().trimEnd { it in AUTOMATIC_TERMINAL_PUNCTUATION }.trim()
}
