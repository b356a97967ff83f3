package com.belnevex.voice.stt

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ondevice.LocalRecognizer

/** On-device speech-to-text with the model installed in filesDir/offline_model. */
class OfflineSttEngine(context: Context) {
    private val modelDir = File(context.filesDir, "offline_model")
    private val cacheDir = context.cacheDir

    fun isModelAvailable(): Boolean = LocalRecognizer.hasModel(modelDir)

    suspend fun transcribe(wavBytes: ByteArray): String = withContext(Dispatchers.IO) {
        val wav = File.createTempFile("offline", ".wav", cacheDir)
        try {
            wav.writeBytes(wavBytes)
            LocalRecognizer.recognize(wav, modelDir)
        } finally {
            wav.delete()
        }
    }

    /** The recognizer reads the file in one pass, so [progress] reports a single chunk. */
    suspend fun transcribeFile(file: File, progress: (Int, Int) -> Unit): String = withContext(Dispatchers.IO) {
        progress(1, 1)
        LocalRecognizer.recognize(file, modelDir)
    }
}
