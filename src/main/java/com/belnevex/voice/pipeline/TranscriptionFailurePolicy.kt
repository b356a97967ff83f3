/*
 * Turns a failed transcription into two outputs: diagnosticCode classifies the exception into a
 * short log code, and userMessage picks its text by switching on that same code.
 */
package com.belnevex.voice.pipeline

import cloud.CloudHttpException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Turns a failed transcription into a short message for the user and a code for the log. */
object TranscriptionFailurePolicy {
    /**
     * Order matters: socket exceptions are IOExceptions too, so they must be matched before the io
     * case; unknown types log their class's simple name.
     */
    fun diagnosticCode(e: Throwable): String =
        when (e) {
            is CloudHttpException -> "http_${e.code}"
            is SocketTimeoutException -> "timeout"
            is UnknownHostException, is SocketException -> "no_connection"
            is IOException -> "io"
            else -> e::class.java.simpleName
        }

    /**
     * HTTP codes without their own text fall through, so http_500 gives "Transcription service
     * error (HTTP 500)".
     */
    fun userMessage(e: Throwable): String =
        when (val code = diagnosticCode(e)) {
            "no_connection" -> "Can't reach the transcription service; check your connection"
            "http_401", "http_403" -> "API key rejected; check it in the Bidet AI app"
            "http_429" -> "Rate limit reached; try again in a minute"
            "timeout" -> "Transcription service timed out"
            else -> if (code.startsWith("http_")) "Transcription service error (HTTP ${code.substring(5)})"
            else "Transcription failed"
        }
}
