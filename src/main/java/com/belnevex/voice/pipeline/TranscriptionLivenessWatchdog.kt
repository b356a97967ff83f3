/*
 * Runs a coroutine that waits for a heartbeat, restarting a timeoutMs wait each time one arrives.
 * If a wait expires with none, it calls onTimeout once and ends. finish cancels the loop and
 * closes the channel.
 */
package com.belnevex.voice.pipeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Calls onTimeout once when no heartbeat arrives within timeoutMs.
internal class TranscriptionLivenessWatchdog(
    scope: CoroutineScope,
    private val timeoutMs: Long,
    private val onTimeout: () -> Unit,
) {
    /**
     * Conflated, so heartbeats sent between waits collapse into one pending signal.
     */
    private val heartbeats = Channel<Unit>(capacity = Channel.CONFLATED)
    private val job: Job = scope.launch {
        while (isActive) {
            val signaled = withTimeoutOrNull(timeoutMs) {
                heartbeats.receive()
            }
            if (signaled == null) {
                onTimeout.invoke()
                return@launch
            }
        }
    }

    /**
     * Primes the channel so the first wait returns at once.
     */
    init {
        heartbeat()
    }

    fun heartbeat() {
        heartbeats.trySend(Unit)
    }

    fun finish() {
        job.cancel()
        heartbeats.close()
    }
}
