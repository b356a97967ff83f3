package com.belnevex.voice.pipeline

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chunk progress of long cloud transcriptions, one small JSON file per audio file in [dir], so a
 * failed run resumes after its last completed chunk.
 */
class TranscriptionCheckpointStore(private val dir: File) {
    /** The file and chunk geometry a saved progress belongs to. */
    data class Plan(
        val file: File,
        val provider: String,
        val fileSizeBytes: Long,
        val lastModifiedEpochMs: Long,
        val totalSamples: Long,
        val sampleRate: Int,
        val chunkSamples: Int,
        val overlapSamples: Int,
        val totalChunks: Int
    )

    /** One text per completed chunk and the offset where the next chunk starts. */
    data class Progress(val nextOffsetSamples: Long, val chunkTexts: List<String>) {
        val completedChunks: Int get() = chunkTexts.size
    }

    private fun checkpointFile(audio: File) = File(dir, audio.name + ".json")

    /** The saved progress, or null when there is none or it was saved for another plan. */
    fun load(plan: Plan): Progress? = runCatching {
        val json = JSONObject(checkpointFile(plan.file).readText())
        if (json.getString("plan") != plan.toString()) return null
        val texts = json.getJSONArray("chunkTexts")
        Progress(json.getLong("nextOffsetSamples"), List(texts.length()) { texts.getString(it) })
    }.getOrNull()

    fun save(plan: Plan, progress: Progress) {
        dir.mkdirs()
        val json = JSONObject()
            .put("plan", plan.toString())
            .put("nextOffsetSamples", progress.nextOffsetSamples)
            .put("chunkTexts", JSONArray(progress.chunkTexts))
        checkpointFile(plan.file).writeText(json.toString())
    }

    fun clear(file: File) {
        checkpointFile(file).delete()
    }
}
