package cloud

import config.LlmProvider
import org.json.JSONArray
import org.json.JSONObject

/** Cleans a raw transcript with an LLM: Groq or OpenAI chat completions, or Gemini. Blocking. */
class LlmCleanup(
    private val key: String,
    private val provider: LlmProvider,
    private val model: String?,
    private val vocabulary: String
) {
    /** [existingText] is what the field already holds, given as context only. */
    fun clean(existingText: String, rawText: String): String {
        val instruction = buildString {
            append("Clean up this dictated text: fix punctuation, capitalization and obvious recognition errors, ")
            append("drop filler words, keep the speaker's wording and language. Reply with the cleaned text only.")
            if (vocabulary.isNotBlank()) append("\nPreferred spellings: ").append(vocabulary)
            if (existingText.isNotBlank()) append("\nText before it, for context only (do not repeat it): ").append(existingText)
        }
        val cleaned = if (provider == LlmProvider.GEMINI) {
            fun parts(text: String) = JSONArray().put(JSONObject().put("text", text))
            val request = JSONObject()
                .put("systemInstruction", JSONObject().put("parts", parts(instruction)))
                .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts(rawText))))
            val url = CloudHttp.url(GeminiStt.HOST, "/v1beta/models/${model ?: GeminiStt.MODEL}:generateContent")
            CloudHttp.geminiText(CloudHttp.postJson(url, request, mapOf("x-goog-api-key" to key), "Cleanup"))
        } else {
            val url = if (provider == LlmProvider.GROQ) CloudHttp.url(GroqStt.HOST, "/openai/v1/chat/completions")
            else CloudHttp.url("https://api.openai.com", "/v1/chat/completions")
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", instruction))
                .put(JSONObject().put("role", "user").put("content", rawText))
            val request = JSONObject()
                .put("model", model ?: if (provider == LlmProvider.GROQ) "llama-3.3-70b-versatile" else "gpt-4o-mini")
                .put("temperature", 0)
                .put("messages", messages)
            CloudHttp.chatText(CloudHttp.postJson(url, request, mapOf("Authorization" to "Bearer $key"), "Cleanup"))
        }
        return cleaned.trim()
    }
}
