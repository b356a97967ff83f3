/*
 * Waits 300 ms, clears recordJob, then calls startRecording(autoStart = false) if IDLE and not
 * secureField.
 */
package app.keyboard

import com.belnevex.voice.ime.BidetImeService
import kotlinx.coroutines.delay

internal suspend fun delayedIdleReset(service: BidetImeService) {
    delay(300)
    service.recordJob = null
    if (service.state == ImeState.IDLE && !service.secureField) service.startRecording(autoStart = false)
}
