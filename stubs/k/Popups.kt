// Stands in for the shrunk library classes k.f_2 and k.r_2 (two menu popups): only the tree
// observer and global-layout listener that AttachStateListener removes on detach.
package k

import android.view.ViewTreeObserver

/** A popup that listens for global layout on the observer [z]. */
class f_2(var z: ViewTreeObserver, val k_3: ViewTreeObserver.OnGlobalLayoutListener)

/** A popup that listens for global layout on the observer [q]. */
class r_2(var q: ViewTreeObserver, val k_3: ViewTreeObserver.OnGlobalLayoutListener)
