package app.keyboard

import app.util.SendRetryDelays
import com.belnevex.voice.ime.BidetImeService

/**
 * Settles a send voice action on the main thread. A recorded send click, or a field that no longer
 * ends with the sent text, counts as sent; otherwise the send is tried again up to
 * SendRetryDelays.MAX_ATTEMPTS times, and then the user is asked to tap Send.
 */
internal fun clickSendResult(expectedPackage: String, verified: Boolean, ime: BidetImeService, attempt: Int, target: InputTarget?, pending: BidetInsertion?) {
    val connection = ime.validConnection(target, false)
    val sentText = pending?.committedText
    val stillInField = sentText != null &&
        connection?.getTextBeforeCursor(sentText.length, 0)?.toString() == sentText
    when {
        verified || !stillInField -> {
            ime.lastInsertion = null
            ime.keyboardView?.setStatus("Sent")
        }
        attempt < SendRetryDelays.MAX_ATTEMPTS -> ime.performSend(expectedPackage, attempt + 1, target, pending)
        else -> ime.keyboardView?.setStatus("Send not confirmed - tap Send")
    }
}
