/*
 * Runs one of three deferred jobs, chosen by kind: a queued transcription job on the dictation
 * service, saving the silence-stop delay to preferences, or copying a saved draft to the clipboard
 * with a toast. first and second are cast to the types each kind expects, so a mismatched pair
 * throws.
 */
package com.belnevex.voice.audio

import app.util.NoArgAction
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import config.AppPreferences

class DeferredAction(
    val kind: Int,
    val first: Any,
    val second: Any?
) : NoArgAction {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                DictationService.runJob(first as DictationService, second as TranscriptionQueue.Job)
            }
            1 -> {
                // The float is treated as seconds and truncated to whole milliseconds, e.g. 1.25
                // becomes 1250.
                val millis = (((second as MutableFloatState).floatValue * 1000)).toInt()
                val editor = (first as AppPreferences).prefs.edit()
                editor.putInt("silence_stop_ms", millis)
                editor.apply()
                Unit
            }
            else -> {
                val context = first as Context
                val manager = context.getSystemService(ClipboardManager::class.java)
                manager!!.setPrimaryClip(ClipData.newPlainText("Bidet AI saved recording", (second as RecordingStore.SavedDraft).text))
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
                Unit
            }
        }
    }
}
