/*
 * Runs one keyboard action when invoked as a no-argument function: kind 0 opens MainActivity, and
 * any other kind switches to another input method.
 */
package app.keyboard

import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import com.belnevex.voice.ui.MainActivity

class ActionHandler(
    val owner: DictationBarView,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val ime = owner.ime
                // The caller is the input method service, not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
                ime.startActivity(
                    Intent(ime, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

            else -> {
                val ime = owner.ime
                // If switching to the next method fails, the system input-method picker is shown
                // instead.
                if (!ime.switchToNextInputMethod(false)) {
                    val imm = ime.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showInputMethodPicker()
                }
            }
        }
    }
}
