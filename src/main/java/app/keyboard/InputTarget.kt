/*
 * Holds a snapshot of an editor connection and its field details, with a generation number,
 * cleanup mode and existing text.
 */
package app.keyboard

import android.view.inputmethod.InputConnection
import config.CleanupMode

internal data class InputTarget(
  val connection: InputConnection,
  val generation: Long,
  val packageName: String?,
  val fieldId: Int,
  val inputType: Int,
  val imeOptions: Int,
  val privateImeOptions: String?,
  val mode: CleanupMode,
  val existingText: String,
)
