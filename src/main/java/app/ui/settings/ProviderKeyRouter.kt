/*
 * Routes a typed API key to the state for the selected transcription provider: GROQ writes
 * firstValue and GEMINI writes secondValue. A stored name that matches no constant makes valueOf
 * throw.
 */
package app.ui.settings

internal class ProviderKeyRouter(
    private val providerState: androidx.compose.runtime.MutableState<Any?>,
    private val firstValue: androidx.compose.runtime.MutableState<Any?>,
    private val secondValue: androidx.compose.runtime.MutableState<Any?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (config.TranscriptionProvider.valueOf(providerState.value as String)) {
            config.TranscriptionProvider.GROQ -> firstValue.value = value
            config.TranscriptionProvider.GEMINI -> secondValue.value = value
        }
    }
}
