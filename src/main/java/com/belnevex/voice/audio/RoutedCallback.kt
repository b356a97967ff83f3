/*
 * Routes one argument to one of four actions chosen by kind: passing text to the dictation
 * service, finishing the input method service with a message, parsing a provider's cleanup mode
 * from JSON, or setting a Boolean state. payload and arg must have the types that kind casts them
 * to.
 */
package com.belnevex.voice.audio

import androidx.compose.runtime.MutableState
import com.belnevex.voice.ime.BidetImeService
import config.AppPreferences
import config.CleanupMode
import org.json.JSONObject

/** Single-argument callback whose behaviour is chosen by [kind]. */
class RoutedCallback(
    val payload: Any,
    val kind: Int
) : Function1<Any?, Any?> {

    /** The preferences argument is not kept; only the JSON is used. */
    constructor(prefs: AppPreferences, json: JSONObject) : this(json, 2)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                DictationService.handleText(payload as DictationService, arg as String)
            }
            1 -> {
                val message = arg as String
                val service = payload as BidetImeService
                // Posting makes finish run on the thread of the service's main handler, whichever
                // thread calls invoke.
                service.mainHandler.post { service.finish(message) }
                Unit
            }
            2 -> {
                val json = payload as JSONObject
                val providerId = arg as String
                // A provider id missing from the JSON or naming no CleanupMode constant yields
                // null instead of an exception.
                runCatching {
                    Pair(
                        providerId,
                        CleanupMode.valueOf(json.getString(providerId))
                    )
                }.getOrNull()
            }
            else -> {
                val value = arg as Boolean
                (payload as MutableState<Boolean>).value = value
                Unit
            }
        }
    }
}
