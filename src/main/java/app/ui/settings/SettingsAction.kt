/*
 * Handles settings buttons by kind: kinds 0 and 1 cycle the transcription or LLM provider name
 * held in the state, kind 2 sets it to true, and any other kind toggles a Boolean.
 */
package app.ui.settings

internal class SettingsAction(
    private val state: androidx.compose.runtime.MutableState<Any?>,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Step to the next provider; a value that matches none starts again at the first.
            0 -> state.value = config.TranscriptionProvider.entries[(config.TranscriptionProvider.entries.indexOfFirst {
                it.name == state.value
            } + 1) % config.TranscriptionProvider.entries.size].name
            1 -> state.value = config.LlmProvider.entries[(config.LlmProvider.entries.indexOfFirst {
                it.name == state.value
            } + 1) % config.LlmProvider.entries.size].name
            2 -> state.value = true
            else -> state.value = !(state.value as Boolean)
        }
    }
}
