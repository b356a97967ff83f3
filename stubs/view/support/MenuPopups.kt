// Stands in for a library's two menu popups, which AttachStateListener names by shrunk names: only
// the tree observer and global-layout listener that AttachStateListener removes on detach.
package view.support

import android.view.ViewTreeObserver

/** A cascading menu popup that listens for global layout on [treeObserver]. */
class CascadingMenuPopup(var treeObserver: ViewTreeObserver, val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener)

/** A standard menu popup that listens for global layout on [treeObserver]. */
class StandardMenuPopup(var treeObserver: ViewTreeObserver, val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener)
