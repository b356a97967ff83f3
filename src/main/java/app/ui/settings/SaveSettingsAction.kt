/*
 * Saves the whole settings screen on one click. It reads every state, converts the provider names
 * back to enum constants, and writes the providers, five API keys and the vocabulary before
 * showing a toast. Each state must hold a String, or its cast fails.
 */
package app.ui.settings

internal class SaveSettingsAction(
    private val apiKeyStore: config.ApiKeyStore,
    private val prefs: config.AppPreferences,
    private val context: android.content.Context,
    private val transcriptionProvider: androidx.compose.runtime.MutableState<Any?>,
    private val llmProvider: androidx.compose.runtime.MutableState<Any?>,
    private val groqKey: androidx.compose.runtime.MutableState<Any?>,
    private val geminiKey: androidx.compose.runtime.MutableState<Any?>,
    private val llmGroqKey: androidx.compose.runtime.MutableState<Any?>,
    private val llmGeminiKey: androidx.compose.runtime.MutableState<Any?>,
    private val llmOpenAiKey: androidx.compose.runtime.MutableState<Any?>,
    private val vocabulary: androidx.compose.runtime.MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        // valueOf throws on a name that matches no constant. Each write follows its own lookup, so
        // the transcription provider is already stored if the LLM lookup fails.
        val provider = config.TranscriptionProvider.valueOf(transcriptionProvider.value as String)
        apiKeyStore.prefs.edit().putString("transcription_provider", provider.name).apply()
        val llm = config.LlmProvider.valueOf(llmProvider.value as String)
        apiKeyStore.prefs.edit().putString("llm_provider", llm.name).apply()
        // Transcription keys use fixed preference names, while the LLM keys take their names from
        // keyFor.
        apiKeyStore.save("transcription_api_key_groq", groqKey.value as String)
        apiKeyStore.save("transcription_api_key_gemini", geminiKey.value as String)
        apiKeyStore.save(config.ApiKeyStore.keyFor(config.LlmProvider.GROQ), llmGroqKey.value as String)
        apiKeyStore.save(config.ApiKeyStore.keyFor(config.LlmProvider.GEMINI), llmGeminiKey.value as String)
        apiKeyStore.save(config.ApiKeyStore.keyFor(config.LlmProvider.OPENAI), llmOpenAiKey.value as String)
        prefs.vocabulary = vocabulary.value as String
        android.widget.Toast.makeText(context, "Saved", android.widget.Toast.LENGTH_SHORT).show()
    }
}
