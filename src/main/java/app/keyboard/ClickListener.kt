/*
 * Handles clicks for a DictationBarView. The action depends on kind, and any other kind calls
 * target as a function. Kind 0 treats a second tap inside a time window as a request to insert the
 * saved transcript into the focused field. Kind 1 switches between raw and clean modes and stores
 * the choice for each app. Kind 2 replaces the field's text with cleaned text that was held back.
 * All three read and change shared state on the bar's ime service.
 */
package app.keyboard

import android.os.SystemClock
import android.util.Log
import android.view.View
import config.CleanupMode
import com.belnevex.voice.ime.BidetImeService

class ClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val d = target as DictationBarView
                // Double-tap inserts the saved dictation into the focused field.
                val cfg = d.tapTimeoutConfig
                val now = SystemClock.uptimeMillis()
                val first = cfg.lastTapAt
                // A tap counts as the second tap when it comes 0 to windowMs after the stored
                // first tap. For example, with windowMs 400, taps at 1000 and 1300 pair up. Taps
                // at 1000 and 1500 do not, so the tap at 1500 becomes the new first tap.
                if (first != null && now - first in 0L..cfg.windowMs) {
                    // Clearing the stamp means a third quick tap starts a new pair and does not
                    // fire again.
                    cfg.lastTapAt = null
                    val ime = d.ime
                    if (ime.state != ImeState.IDLE) {
                        ime.keyboardView?.setStatus(if (ime.state == ImeState.PROCESSING)
                            "Still transcribing..." else "Stop recording first")
                        return
                    }
                    if (ime.secureField) {
                        // Never insert into a password field.
                        ime.keyboardView?.setStatus("Password field - saved dictation not inserted")
                        return
                    }
                    val prefs = ime.voicePrefs

                    val saved = prefs.readSavedTranscript()?.trim()?.takeIf { it.isNotEmpty() }
                    if (saved == null) {
                        ime.keyboardView?.setStatus("No saved dictation waiting")
                        return
                    }
                    val inputTarget = ime.captureInputTarget()
                    val conn = inputTarget?.connection
                    if (inputTarget != null && conn != null) {
                        // Reads saved.length + 1 characters before the cursor, so endsWith can
                        // tell whether this exact text is already there, for example from an
                        // earlier retry.
                        val recentBeforeCursor = conn.getTextBeforeCursor(saved.length + 1, 0)?.toString()
                        val packageName = inputTarget.packageName
                        if (recentBeforeCursor?.endsWith(saved) == true) {
                            // A duplicate still counts as delivered, so the saved copy and its
                            // notification are cleared without inserting again.
                            prefs.setSavedTranscript(null)
                            ime.cancelSavedNotification()
                            ime.keyboardView?.setStatus("Saved dictation is already in this field")
                            Log.i("BidetImeService", "Saved-dictation retry skipped duplicate in $packageName")
                        } else {
                            val inserted = ime.textInserter.insert(conn, saved)
                            // A null result means nothing was committed, so the saved transcript
                            // is kept for another try.
                            if (inserted == null) {
                                ime.keyboardView?.setStatus("Could not insert - saved dictation is still safe in Quill")
                            } else {
                                prefs.setSavedTranscript(null)
                                ime.insertedText = inserted
                                // The insertion is recorded with the key of the field it went
                                // into.
                                ime.lastInsertion = BidetInsertion(BidetImeService.toFieldKey(inputTarget), inserted)
                                ime.cancelSavedNotification()
                                ime.keyboardView?.setStatus("Saved dictation inserted - tap Send when ready")
                                Log.i("BidetImeService", "Saved-dictation retry inserted ${inserted.length} chars in $packageName")
                            }
                        }
                    } else {
                        ime.keyboardView?.setStatus("Tap the destination text field, then double-tap here")
                    }
                } else {
                    // Either the first tap or one too late to pair; its time is stored for the
                    // next tap.
                    cfg.lastTapAt = now
                }
            }

            1 -> {
                val d = target as DictationBarView
                val ime = d.ime
                // RAW becomes CLEAN, and any other mode becomes RAW.
                ime.inputMode =
                    if (ime.inputMode == CleanupMode.RAW) CleanupMode.CLEAN else CleanupMode.RAW

                // Persist per-app preference
                val modePrefs = ime.voicePrefs
                val pkg = ime.targetPackage
                if (!pkg.isNullOrBlank()) {
                    // The whole per-app map is written back under per_app_modes with this
                    // package's mode name added or replaced. A null or blank package is not
                    // stored.
                    val modes = modePrefs.readAppModes().put(pkg, ime.inputMode.name)
                    modePrefs.prefs.edit().putString("per_app_modes", modes.toString()).apply()
                }

                ime.keyboardView?.mode = if (ime.inputMode == CleanupMode.CLEAN) TextMode.CLEAN else TextMode.RAW
                ime.keyboardView?.setStatus(if (ime.inputMode == CleanupMode.CLEAN) "CLEAN — Quill polishes" else "RAW — every word kept")
            }

            2 -> {
                val d = target as DictationBarView
                // The cleaned-text button is hidden even when there is no deferred text.
                d.cleanedButton.visibility = View.GONE
                val ime = d.ime
                val pending = ime.deferredText
                if (pending != null) {
                    val originalTarget = ime.deferredTarget
                    // Deferred text and target are cleared before use, so a second click does
                    // nothing.
                    ime.deferredText = null
                    ime.deferredTarget = null
                    // A null connection means the original field is no longer valid, so the text
                    // goes to deliverTranscript with a status saying it was saved.
                    val conn = ime.validConnection(originalTarget, false)
                    if (conn == null) {
                        ime.deliverTranscript(pending, "Original field changed - cleaned text saved in Quill")
                    } else {
                        // Select-all followed by commitText, inside one batch edit, replaces the
                        // field's whole content with the cleaned text.
                        conn.beginBatchEdit()
                        conn.performContextMenuAction(android.R.id.selectAll)
                        val committed = conn.commitText(pending, 1)
                        conn.endBatchEdit()
                        // lastInsertion is cleared only when the commit succeeded.
                        if (committed) ime.lastInsertion = null
                        ime.keyboardView?.setStatus(null)
                        // The pending action runs after the status is cleared, whether or not the
                        // commit succeeded.
                        ime.runPendingAction()
                    }
                }
            }

            else -> (target as () -> Any?)()
        }
    }
}
