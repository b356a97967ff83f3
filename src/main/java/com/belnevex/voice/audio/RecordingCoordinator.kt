package com.belnevex.voice.audio

/** Proof of owning the microphone; handed back through [RecordingCoordinator.release]. */
class RecordingLease internal constructor(val owner: String)

/** Lets one owner at a time hold the microphone. */
object RecordingCoordinator {
    private var current: RecordingLease? = null

    /** Null while another lease is held. */
    @Synchronized
    fun acquire(owner: String): RecordingLease? {
        if (current != null) return null
        return RecordingLease(owner).also { current = it }
    }

    /** A lease that is no longer the current one is ignored. */
    @Synchronized
    fun release(lease: RecordingLease) {
        if (current === lease) current = null
    }
}
