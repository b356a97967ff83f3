package app.keyboard

/** Assistant and browser packages matched by [isExcludedPackage]. */
object AppPackages {
    val ASSISTANT_EXCLUDE: Set<String> = setOf(
        "com.anthropic.claude",          // Claude
        "com.google.android.googlequicksearchbox", // Google app
        "com.openai.chatgpt",            // ChatGPT
    )
    val BROWSER_EXCLUDE: Set<String> = setOf(
        "com.android.chrome",
    )

    /**
     * Exact names from either set match, plus anything under the org.chromium.webapk. prefix; null
     * returns false.
     */
    fun isExcludedPackage(pkg: String?): Boolean =
        pkg in ASSISTANT_EXCLUDE || pkg in BROWSER_EXCLUDE ||
                pkg?.startsWith("org.chromium.webapk.") == true
}
