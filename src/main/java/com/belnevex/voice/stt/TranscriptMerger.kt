package com.belnevex.voice.stt

/** Joins the texts of overlapping audio chunks into one transcript. */
object TranscriptMerger {
    /** Overlapping chunks share 2 s of audio, a few words at most. */
    private const val MAX_OVERLAP_WORDS = 8
    private val SPACE = Regex("\\s+")

    /**
     * Drops from each chunk the words the text so far already ends with: "so we met at the" and
     * "At the station." give "so we met at the station.".
     */
    fun merge(chunks: List<String>): String =
        chunks.map { it.trim() }.filter { it.isNotEmpty() }.fold("") { text, next ->
            if (text.isEmpty()) return@fold next
            val before = text.split(SPACE)
            val after = next.split(SPACE)
            val overlap = (minOf(MAX_OVERLAP_WORDS, before.size, after.size) downTo 1).firstOrNull { n ->
                (0 until n).all { word(before[before.size - n + it]) == word(after[it]) }
            } ?: 0
            (listOf(text) + after.drop(overlap)).joinToString(" ")
        }

    private fun word(w: String) = w.lowercase().filter { it.isLetterOrDigit() }
}
