/*
 * Builds a preferred-spellings prompt from custom terms, optionally preceded by the say-action
 * keywords, or returns null when no usable term remains.
 */
package com.belnevex.voice.pipeline

import java.util.Locale

internal object TranscriptionVocabularyPrompt {
    fun build(
        customTerms: Collection<String>,
        includeSayActionKeywords: Boolean,
        sayActionKeywords: Collection<String>,
    ): String? {
        val vocabularyTerms = if (includeSayActionKeywords) {
            sayActionKeywords + customTerms
        } else {
            customTerms
        }.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .takeIf { it.isNotEmpty() }
            ?: return null

        return vocabularyTerms.joinToString(prefix = "Preferred spellings: ", separator = ", ", postfix = ".")
    }
}
