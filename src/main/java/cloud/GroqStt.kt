package cloud

import java.io.ByteArrayOutputStream

/** Groq's Whisper transcription API. Blocking. */
class GroqStt(private val key: String) {
    fun transcribe(wav: ByteArray, prompt: String): SttResult {
        val boundary = "bidet-" + System.nanoTime()
        val body = ByteArrayOutputStream()
        fun field(name: String, value: String) =
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        field("model", MODEL)
        field("response_format", "json")
        if (prompt.isNotBlank()) field("prompt", prompt)
        body.write(
            ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n" +
                "Content-Type: audio/wav\r\n\r\n").toByteArray()
        )
        body.write(wav)
        body.write("\r\n--$boundary--\r\n".toByteArray())
        val answer = CloudHttp.post(
            CloudHttp.url(HOST, "/openai/v1/audio/transcriptions"),
            "multipart/form-data; boundary=$boundary",
            body.toByteArray(),
            mapOf("Authorization" to "Bearer $key"),
            "Transcription"
        )
        return SttResult(answer.optString("text"))
    }

    companion object {
        const val HOST = "https://api.groq.com"
        private const val MODEL = "whisper-large-v3-turbo"
    }
}
