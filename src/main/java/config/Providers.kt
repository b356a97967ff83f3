package config

/** Where recorded speech is transcribed. */
enum class TranscriptionProvider(val label: String) {
    GROQ("Groq"),
    GEMINI("Gemini"),
}

/** Which LLM cleans the raw transcript. */
enum class LlmProvider(val label: String) {
    GROQ("Groq"),
    GEMINI("Gemini"),
    OPENAI("OpenAI"),
}

/** RAW inserts every word as recognized; CLEAN has the LLM polish it. */
enum class CleanupMode { RAW, CLEAN }
