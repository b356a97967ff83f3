/*
 * Builds a button's row content by kind: kinds 0 and 1 label the transcription or cleanup provider
 * whose enum name a state holds, and any other kind shows source as plain text.
 */
package app.ui.settings

internal class ButtonLabelContent(
    private val source: Any,
    private val kind: Int
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.RowScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        when (kind) {
            // Reading the state's value during composition makes this label recompose when the
            // stored provider name changes.
            0 -> androidx.compose.material3.Text("Transcription runs on: " + config.TranscriptionProvider.valueOf((source as androidx.compose.runtime.MutableState<*>).value as String).label + " (tap to switch)")
            1 -> androidx.compose.material3.Text("Cleanup runs on: " + config.LlmProvider.valueOf((source as androidx.compose.runtime.MutableState<*>).value as String).label + " (tap to switch)")
            else -> androidx.compose.material3.Text(source as String)
        }
    }
}
