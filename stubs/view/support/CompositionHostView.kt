// Stands in for a library's view group hosting a composition, which AttachStateListener names by a
// shrunk name, and the composition it holds: only the members AttachStateListener calls.
package view.support

import android.content.Context
import android.widget.FrameLayout

/** A composition that can be disposed. */
fun interface Composition {
    fun dispose()
}

/** A view group that hosts the [composition]. */
open class CompositionHostView(context: Context) : FrameLayout(context) {
    var composition: Composition? = null
}
