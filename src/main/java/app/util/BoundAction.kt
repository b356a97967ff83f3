package app.util

import android.view.View
import app.keyboard.DictationBarView

/** A repeating key bound to a bar's button; kind 4 is the held backspace, deleting once per run. */
class BoundAction(
    val kind: Int,
    val owner: DictationBarView,
    val view: View
) : Runnable {
    override fun run() {
        owner.ime.currentInputConnection?.deleteSurroundingText(1, 0)
        view.postDelayed(this, REPEAT_MS)
    }

    companion object {
        const val REPEAT_MS = 60L
    }
}
