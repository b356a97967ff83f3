package cloud

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Gemini transcription: the WAV goes inline with an instruction to transcribe it. Blocking. */
class GeminiStt(private val key: String) {
    /** [prompt] (preferred spellings) is added to the instruction. */
    fun transcribe(prompt: String, wav: ByteArray): SttResult {
        val instruction = "Transcribe this audio word for word. Reply with the transcript only. $prompt".trim()
        val parts = JSONArray()
            .put(
                JSONObject().put(
                    "inline_data",
                    JSONObject().put("mime_type", "audio/wav").put("data", Base64.encodeToString(wav, Base64.NO_WRAP))
                )
            )
            .put(JSONObject().put("text", instruction))
        val request = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", parts)))
        val answer = CloudHttp.postJson(
            CloudHttp.url(HOST, "/v1beta/models/$MODEL:generateContent"),
            request,
            mapOf("x-goog-api-key" to key),
            "Transcription"
        )
        return SttResult(CloudHttp.geminiText(answer).trim())
    }

    companion object {
        const val HOST = "https://generativelanguage.googleapis.com"
        const val MODEL = "gemini-2.5-flash"
    }
}
