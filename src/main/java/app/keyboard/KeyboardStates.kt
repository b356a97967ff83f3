package app.keyboard

/** What the keyboard is doing: idle, recording (tap-started or held) or transcribing. */
enum class ImeState { IDLE, REC_TAP, REC_HOLD, PROCESSING }

/** What the bar shows: the ring colour and the waveform follow it. */
enum class RecognitionState { IDLE, RECORDING, PROCESSING }

/** The mode label's text. */
enum class TextMode { RAW, CLEAN }

/** Which of the bar's two microphones is pressed. */
enum class MicSide { LEFT, RIGHT }

/** Runs when a microphone is pressed, before the press is handled. */
fun interface TouchState {
    operator fun invoke()
}
