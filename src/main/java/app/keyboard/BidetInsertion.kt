package app.keyboard

/** Text committed into a given input field. */
data class BidetInsertion(val field: InputFieldKey, val committedText: String)
