/*
 * Data class key: two values are equal when all four properties match.
 */
package app.keyboard

data class InputFieldKey(
    val packageName: String?,
    val fieldId: Int,
    val inputType: Int,
    val privateImeOptions: String?,
)
