package view.support

import android.view.View
import android.view.ViewParent

/**
 * One listener class serves several targets; kind picks the branch and the cast applied to target,
 * so a mismatched pair throws ClassCastException on the first attach or detach.
 */
class AttachStateListener(
    val target: Any,
    val kind: Int
) : View.OnAttachStateChangeListener {

    @Suppress("EmptyFunctionBlock", "EmptyDefaultConstructor")
    private fun onDetachStubA(view: View) {
        // Intentionally empty.
    }

    @Suppress("EmptyFunctionBlock", "EmptyDefaultConstructor")
    private fun onDetachStubB(view: View) {
        // Intentionally empty.
    }

    @Suppress("EmptyFunctionBlock", "EmptyDefaultConstructor")
    private fun onDetachStubC(view: View) {
        // Intentionally empty.
    }

    @Suppress("EmptyFunctionBlock", "EmptyDefaultConstructor")
    private fun onDetachStubD(view: View) {
        // Intentionally empty.
    }

    /**
     * Only kind 0 registers anything on attach; every other kind acts on detach alone.
     */
    override fun onViewAttachedToWindow(v: View) {
        when (kind) {
            0 -> {
                val st = target as view.support.F_2
                st.g.addAccessibilityStateChangeListener(st.i_2)
                st.g.addTouchExplorationStateChangeListener(st.j)
            }

            1 -> Unit
            2 -> Unit
            3 -> Unit
            else -> Unit
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        when (kind) {
            0 -> {
                val st = target as view.support.F_2
                // Drops any queued K callback so it cannot run on l after the view has left the
                // window.
                st.l.removeCallbacks(st.K)
                st.g.removeAccessibilityStateChangeListener(st.i_2)
                st.g.removeTouchExplorationStateChangeListener(st.j)
            }

            1 -> {
                val host = target as i0.a_2
                // Dispose only when no ancestor view carries a true Boolean tag under this id.
                if (!generateSequence(host.parent, ViewParent::getParent).any {
                        it is View && (it.getTag(2131230821) as? Boolean) == true
                    }
                ) {
                    // Nulling e after dispose makes a later detach skip disposal instead of
                    // repeating it.
                    host.e?.dispose()
                    host.e = null
                    host.requestLayout()
                }
            }

            2 -> {
                // Kinds 2, 3 and the default remove this listener themselves, so each fires at
                // most once.
                v.removeOnAttachStateChangeListener(this)
                (target as P1.n0_2).cancel(null)
            }

            3 -> {
                val st = target as k.f_2
                // Removing a listener from a dead ViewTreeObserver throws IllegalStateException,
                // so a dead observer is first swapped for the view's current one.
                st.z?.let { observer ->
                    if (!observer.isAlive) {
                        st.z = v.viewTreeObserver
                    }
                    st.z.removeGlobalOnLayoutListener(st.k_3)
                }
                v.removeOnAttachStateChangeListener(this)
            }

            else -> {
                val st = target as k.r_2
                st.q?.let { observer ->
                    if (!observer.isAlive) {
                        st.q = v.viewTreeObserver
                    }
                    st.q.removeGlobalOnLayoutListener(st.k_3)
                }
                v.removeOnAttachStateChangeListener(this)
            }
        }
    }
}
