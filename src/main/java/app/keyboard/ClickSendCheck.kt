/*
 * Polls for a recorded unique send click from the expected package after each retry delay. It
 * stops on success or on cancellation, then hands the verdict to clickSendResult on the main
 * handler.
 */
package app.keyboard

import app.util.ClickSendPrefs
import app.util.SendRetryDelays
import com.belnevex.voice.ime.BidetImeService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

internal suspend fun clickSendCheck(ime: BidetImeService, expectedPackage: String, attempt: Int, target: InputTarget?, pending: BidetInsertion?) {
  var verified = false
  // Waits each retry delay, then checks whether a unique send click was recorded for the package
  for (delayMs in SendRetryDelays.delays) {
    if (!coroutineContext.isActive) break
    if (delayMs > 0) SystemSleep.sleeper(delayMs)
    // Checked again because the blocking sleep does not react to cancellation.
    if (!coroutineContext.isActive) break
    val appContext = ime.applicationContext.applicationContext
    if (!expectedPackage.isBlank() && ClickSendPrefs.isUniqueSend(appContext, "click_unique_send_v1", expectedPackage, null)) {
      verified = true
      break
    }
  }
  // Posted even after cancellation, in which case verified stays false.
  ime.mainHandler.post { clickSendResult(expectedPackage, verified, ime, attempt, target, pending) }
}
