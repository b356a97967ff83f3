package app.keyboard

import android.view.inputmethod.InputConnection

/** Commits dictated text at the cursor, separated from the text before it by one space. */
class TextInserter {
    /** Returns the text as committed, or null when the editor refused it. */
    fun insert(connection: InputConnection, text: String): String? {
        val prepared = prepareCommit(connection, text)
        return if (connection.commitText(prepared, 1)) prepared else null
    }

    companion object {
        /** A space goes before [text] when the cursor follows a non-space and the text starts a word. */
        fun prepareCommit(connection: InputConnection, text: String): String {
            val before = connection.getTextBeforeCursor(1, 0)
            val needsSpace = !before.isNullOrEmpty() && !before.last().isWhitespace() &&
                text.firstOrNull()?.let { it.isWhitespace() || it in ".,!?;:" } == false
            return if (needsSpace) " $text" else text
        }
    }
}
