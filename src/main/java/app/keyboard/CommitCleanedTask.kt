/*
 * Swaps just-committed raw dictation for its cleaned version, but only while the text right before
 * the cursor still equals what was committed. On success it records the insertion, clears the
 * status and runs the pending action. Otherwise the cleaned text is either delivered through the
 * service or held as deferred, with the Use cleaned button shown.
 */
package app.keyboard

import app.util.NoArgAction
import com.belnevex.voice.ime.BidetImeService

internal class CommitCleanedTask(
    private val ime: BidetImeService,
    private val target: InputTarget?,
    private val raw: String,
    private val committedRaw: String,
    private val cleaned: String
) : NoArgAction {
    override fun invoke(): Any? {
        val connection = ime.validConnection(target, synth = false)
        val committedCleaned = if (connection != null) {
            val cleanedText = cleaned.trim()
            if (committedRaw.isEmpty() || cleanedText.isEmpty()) null
            else {
                val before = connection.getTextBeforeCursor(committedRaw.length, 0)
                // Any edit after the raw commit, or a cursor with less text before it, makes this
                // comparison fail, so nothing is replaced.
                if (before == null || before.toString() != committedRaw) null
                else {
                    // The delete and the commit share one batch edit, so the editor sees a single
                    // change.
                    connection.beginBatchEdit()
                    connection.deleteSurroundingText(committedRaw.length, 0)
                    val prepared = TextInserter.prepareCommit(connection, cleanedText)
                    val ok = connection.commitText(prepared, 1)
                    connection.endBatchEdit()
                    if (ok) prepared else null
                }
            }
        } else null
        if (committedCleaned != null) {
            if (target != null) ime.lastInsertion = BidetInsertion(BidetImeService.toFieldKey(target), committedCleaned)
            ime.keyboardView?.setStatus(null)
            ime.runPendingAction()
        } else {
            // Without a valid connection, the cleaned text goes through deliverTranscript.
            if (connection == null) ime.deliverTranscript(cleaned, "Original field changed - cleaned text saved in Bidet AI")
            else {
                ime.deferredText = cleaned
                ime.deferredTarget = target
                ime.keyboardView?.cleanedButton?.visibility = android.view.View.VISIBLE
            }
        }
        return Unit
    }
}
