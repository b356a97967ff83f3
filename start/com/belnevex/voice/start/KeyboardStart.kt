package com.belnevex.voice.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belnevex.voice.ui.MainActivity
import config.ApiKeyStore
import config.CleanupMode
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.CloudStandInServer

/**
 * The start: runs the keyboard under Robolectric, its host here. With -Dstart.wav=FILE it shows
 * BidetImeService's bar on a text field, holds a mic while FILE plays into the microphone, and
 * prints the statuses and what the field then holds (-Dstart.mode=RAW or CLEAN). With
 * -Dstart.screen=settings it opens MainActivity and prints its texts. Cloud calls go to the
 * stand-in server from stubs/, started here unless -Dbidet.cloud.baseUrl names a running one.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardStart {
    @Test
    fun start() {
        if (System.getProperty("bidet.cloud.baseUrl") == null) {
            val server = CloudStandInServer(0).start()
            System.setProperty("bidet.cloud.baseUrl", "http://127.0.0.1:${server.port}")
        }
        if (System.getProperty("start.screen") == "settings") return showSettings()
        val wav = File(System.getProperty("start.wav") ?: error("Name a WAV file with -Dstart.wav=FILE"))
        val mode = CleanupMode.valueOf(System.getProperty("start.mode", "RAW"))
        val host = ImeHost()
        val keys = ApiKeyStore(host.service)
        val key = System.getProperty("start.key", "stand-in-key")
        keys.save("transcription_api_key_groq", key)
        keys.save(ApiKeyStore.keyFor(config.LlmProvider.GROQ), key)
        if (host.service.inputMode != mode) host.bar.modeLabel.performClick()
        println("START mode: ${host.service.inputMode}")
        host.dictate(wav)
        host.statuses.forEach { println("START status: $it") }
        println("START field: ${host.field.text}")
    }

    private fun showSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().single()
        nodes(root.semanticsOwner.rootSemanticsNode)
            .flatMap { (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { text -> text.text } }
            .forEach { println("START screen: $it") }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(n)
        for (c in n.children) yieldAll(nodes(c))
    }
}
