package app.util

/** The double-tap window and the time of the first tap of a pair, if one is waiting. */
class TapTimeoutConfig {
    var windowMs: Long = 300L
    var lastTapAt: Long? = null
}
