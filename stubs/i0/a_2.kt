// Stands in for the shrunk library class i0.a_2 (a view group hosting a composition) and the
// composition it holds: only the members AttachStateListener calls.
package i0

import android.content.Context
import android.widget.FrameLayout

/** A composition that can be disposed. */
fun interface Composition {
    fun dispose()
}

/** A view group that hosts the composition [e]. */
open class a_2(context: Context) : FrameLayout(context) {
    var e: Composition? = null
}
