package app.util

import android.content.Context

/**
 * The keyboard's visibility and the send clicks recorded per app package. A send click is recorded
 * under the package name with its time; it counts once.
 */
object ClickSendPrefs {
    private const val FILE = "click_send_state"

    fun setVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("keyboard_visible", visible).apply()
    }

    /** True once for a send click recorded for [packageName] in [prefsName] at or after [since] (any time when null). */
    fun isUniqueSend(context: Context, prefsName: String, packageName: String, since: Long?): Boolean {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val clickedAt = prefs.getLong(packageName, -1L)
        if (clickedAt < 0L || (since != null && clickedAt < since)) return false
        prefs.edit().remove(packageName).commit()
        return true
    }
}
