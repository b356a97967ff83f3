// Stands in for the on-device speech recognizer library behind com.belnevex.voice.stt.OfflineSttEngine:
// hands the audio to Debian's pocketsphinx (pocketsphinx_continuous).
package ondevice

import java.io.File
import java.io.IOException

object LocalRecognizer {
    /** Whether [dir] holds a model laid out like /usr/share/pocketsphinx/model/en-us. */
    fun hasModel(dir: File): Boolean =
        File(dir, "en-us").isDirectory && File(dir, "en-us.lm.bin").isFile && File(dir, "cmudict-en-us.dict").isFile

    /** The words heard in [wav] (16 kHz mono 16-bit), with the model in [modelDir] or pocketsphinx's own. */
    fun recognize(wav: File, modelDir: File? = null): String {
        val model = modelDir?.let {
            listOf("-hmm", "$it/en-us", "-lm", "$it/en-us.lm.bin", "-dict", "$it/cmudict-en-us.dict")
        }.orEmpty()
        val process = ProcessBuilder(listOf("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null") + model)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val lines = process.inputStream.bufferedReader().readLines()
        if (process.waitFor() != 0) throw IOException("pocketsphinx failed on ${wav.name}")
        return lines.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
    }
}
