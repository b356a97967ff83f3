package app.util

/** Waits before each check for a send click, and how many sends are tried. */
object SendRetryDelays {
    val delays: List<Long> = listOf(150L, 350L, 700L)
    const val MAX_ATTEMPTS = 2
}
