package app.keyboard

import app.util.NoArgAction
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.ime.BidetImeService
import com.belnevex.voice.stt.OfflineSttEngine

/**
 * Creates an object by kind: 0 an audio recorder, 1 an offline speech engine, otherwise the free
 * recording bytes. The first two get the application context, the last gets the service.
 */
class ServiceFactory(private val kind: Int, private val service: BidetImeService) : NoArgAction {
  override fun invoke(): Any? = when (kind) {
    0 -> ImeAudioRecorder(service.applicationContext)
    1 -> OfflineSttEngine(service.applicationContext)
    else -> RecordingStore.freeBytes(service)
  }
}
