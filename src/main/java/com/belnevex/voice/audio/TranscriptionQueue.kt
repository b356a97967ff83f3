/*
 * Keeps a FIFO of WAV files and runs them one at a time as numbered jobs. Callers enqueue files,
 * call startNext to take the head, then end the job with complete or abort using its id. Paths are
 * tracked so a file already pending or running is not queued twice.
 */
package com.belnevex.voice.audio

import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong

class TranscriptionQueue {
    data class Job(val id: Long, val wavFile: File)

    private val ids = AtomicLong(0)
    private val pending = ArrayDeque<File>()
    /**
     * Holds the keys of pending and active files. complete drops the active file's key, and clear
     * empties the set.
     */
    private val knownPaths = mutableSetOf<String>()
    private var active: Job? = null

    fun activeJob(): Job? = active
    /**
     * The running job counts as one, e.g. two pending plus an active job gives 3.
     */
    fun queuedCount(): Int = pending.size + if (active == null) 0 else 1
    fun hasWork(): Boolean = active != null || pending.isNotEmpty()

    /** Returns how many files were newly added. Duplicate paths are ignored. */
    fun enqueue(files: Iterable<File>): Int {
        var added = 0
        files.forEach { file ->
            val key = runCatching { file.canonicalPath }.getOrElse { file.absoluteFile.normalize().path }
            if (knownPaths.add(key)) {
                pending.addLast(file)
                added++
            }
        }
        return added
    }

    fun startNext(): Job? {
        // Returns null while a job runs, so at most one job is active.
        if (active != null) return null
        val file = pending.pollFirst() ?: return null
        active = Job(ids.incrementAndGet(), file)
        return active
    }

    fun complete(jobId: Long): Boolean {
        val job = active ?: return false
        // A stale or unknown id returns false and leaves the queue unchanged.
        if (job.id != jobId) return false
        knownPaths.remove(keyOf(job.wavFile))
        active = null
        return true
    }

    fun abort(jobId: Long): List<File> {
        val job = active ?: return emptyList()
        if (job.id != jobId) return emptyList()
        // The active file comes first, then pending files in order, and the queue is emptied so
        // the caller can re-enqueue them.
        val retry = buildList { add(job.wavFile); addAll(pending) }
        clear()
        return retry
    }

    fun clear(): List<File> {
        val files = buildList { active?.let { add(it.wavFile) }; addAll(pending) }
        active = null; pending.clear(); knownPaths.clear(); return files
    }
    private fun keyOf(file: File): String = runCatching { file.canonicalPath }.getOrElse { file.absoluteFile.normalize().path }
}
