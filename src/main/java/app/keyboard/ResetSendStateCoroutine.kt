package app.keyboard

import app.util.ClickSendPrefs
import com.belnevex.voice.ime.BidetImeService

/**
 * Stores the given visibility flag in ClickSendPrefs using the application context.
 */
internal suspend fun resetSendState(ime: BidetImeService, visible: Boolean) {
  ClickSendPrefs.setVisible(ime.applicationContext, visible)
}
