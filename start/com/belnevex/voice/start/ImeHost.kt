package com.belnevex.voice.start

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import app.keyboard.DictationBarView
import app.keyboard.ImeState
import com.belnevex.voice.ime.BidetImeService
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Stands in for the Android system around the keyboard under Robolectric: an app window with a
 * text field, the input method connection to it, a validated network, the microphone permission,
 * and a microphone whose samples come from a WAV file at real-time pace.
 */
class ImeHost(fieldInputType: Int = EditorInfo.TYPE_CLASS_TEXT, packageName: String? = null) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val field = EditText(activity)
    val service: BidetImeService = Robolectric.buildService(BidetImeService::class.java).create().get()
    val bar: DictationBarView
    val info = EditorInfo()
    val statuses = mutableListOf<String>()

    init {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        validatedNetwork(activity)
        field.inputType = fieldInputType
        bar = service.onCreateInputView() as DictationBarView
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(bar)
        })
        field.requestFocus()
        val connection = field.onCreateInputConnection(info)
        info.packageName = packageName ?: activity.packageName
        info.fieldId = field.id
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
        // The system shows the keyboard's window.
        InputMethodService::class.java.getDeclaredField("mDecorViewVisible").apply { isAccessible = true }.setBoolean(service, true)
        service.onWindowShown()
        idle(0)
    }

    /** Runs the main looper for [ms] of device time, noting each new status line. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val status = bar.transcriptView.text.toString()
        if (statuses.lastOrNull() != status) statuses += status
    }

    /** Idles in small real-time steps until [done] or [timeoutMs] of real time have passed. */
    fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            idle(20)
        }
        return true
    }

    fun touch(view: View, action: Int, downAt: Long, at: Long, y: Float = 10f) {
        val event = MotionEvent.obtain(downAt, at, action, 10f, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Holds the left mic while [speech] plays into the microphone, releases it, and waits for the text. */
    fun dictate(speech: File, timeoutMs: Long = 90_000) {
        val mic = bar.micRings[0].parent as View
        val microphone = WavMicrophone(speech)
        ShadowAudioRecord.setSource(microphone)
        val downAt = SystemClock.uptimeMillis()
        touch(mic, MotionEvent.ACTION_DOWN, downAt, downAt)
        idleUntil { service.state == ImeState.REC_HOLD }
        idleUntil { microphone.finished }
        touch(mic, MotionEvent.ACTION_UP, downAt, SystemClock.uptimeMillis())
        idleUntil(timeoutMs) { service.state == ImeState.IDLE }
        idle(500)
    }

    companion object {
        fun validatedNetwork(context: Context) {
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }
}

/** A microphone that plays a 16 kHz mono 16-bit WAV file at real-time pace, then silence. */
class WavMicrophone(wav: File) : ShadowAudioRecord.AudioRecordSource {
    private val pcm: ByteArray = RandomAccessFile(wav, "r").use { file ->
        ByteArray((file.length() - 44).toInt()).also { file.seek(44); file.readFully(it) }
    }
    private var position = 0
    @Volatile var finished = false

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInBytes, pcm.size - position).coerceAtLeast(0)
        System.arraycopy(pcm, position, audioData, offsetInBytes, count)
        audioData.fill(0, offsetInBytes + count, offsetInBytes + sizeInBytes)
        position += count
        if (position >= pcm.size) finished = true
        Thread.sleep(sizeInBytes / 32L)
        return sizeInBytes
    }
}
