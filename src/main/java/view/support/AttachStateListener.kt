/*
 * Attach-state listener whose target is cast to a type chosen by kind. Kind 0 registers an
 * AccessibilityHelper's two accessibility listeners on attach. On detach it removes them together
 * with the helper's queued callback. All other kinds act only on detach: they dispose a
 * CompositionHostView's composition, cancel a Job, or remove a menu popup's global layout
 * listener.
 */
package view.support

import android.view.View
import android.view.ViewParent
import kotlinx.coroutines.Job

class AttachStateListener(
    val target: Any,
    val kind: Int
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        when (kind) {
            0 -> {
                val st = target as AccessibilityHelper
                st.accessibilityManager.addAccessibilityStateChangeListener(st.enabledStateListener)
                st.accessibilityManager.addTouchExplorationStateChangeListener(st.touchExplorationStateListener)
            }

            // Only kind 0 does anything on attach.
            1 -> Unit
            2 -> Unit
            3 -> Unit
            else -> Unit
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        when (kind) {
            0 -> {
                val st = target as AccessibilityHelper
                // Drops any queued callback so it cannot run after the view has left the window.
                st.view.removeCallbacks(st.callback)
                st.accessibilityManager.removeAccessibilityStateChangeListener(st.enabledStateListener)
                st.accessibilityManager.removeTouchExplorationStateChangeListener(st.touchExplorationStateListener)
            }

            1 -> {
                val host = target as CompositionHostView
                // Dispose only when no ancestor view carries a true Boolean tag under this id.
                if (!generateSequence(host.parent, ViewParent::getParent).any {
                        it is View && (it.getTag(2131230821) as? Boolean) == true
                    }
                ) {
                    // Nulling the composition after dispose makes a later detach skip disposal
                    // instead of repeating it.
                    host.composition?.dispose()
                    host.composition = null
                    host.requestLayout()
                }
            }

            2 -> {
                // The listener removes itself before cancelling, so this view's later detaches do
                // not reach the job.
                v.removeOnAttachStateChangeListener(this)
                (target as Job).cancel(null)
            }

            3 -> {
                val st = target as CascadingMenuPopup
                st.treeObserver?.let { observer ->
                    if (!observer.isAlive) {
                        st.treeObserver = v.viewTreeObserver
                    }
                    st.treeObserver.removeGlobalOnLayoutListener(st.globalLayoutListener)
                }
                // Removing itself means the listener does not run on later detaches.
                v.removeOnAttachStateChangeListener(this)
            }

            else -> {
                // Same clean-up as kind 3 but for a StandardMenuPopup; it covers every kind other
                // than 0 to 3.
                val st = target as StandardMenuPopup
                st.treeObserver?.let { observer ->
                    if (!observer.isAlive) {
                        st.treeObserver = v.viewTreeObserver
                    }
                    st.treeObserver.removeGlobalOnLayoutListener(st.globalLayoutListener)
                }
                v.removeOnAttachStateChangeListener(this)
            }
        }
    }
}
