/*
 * Pairs spoken text with a keyword that may be null.
 */
package app.keyboard

data class ParsedVoiceAction(val spoken: String, val keyword: String?)
