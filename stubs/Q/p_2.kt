// Stands in for the shrunk library class Q.p_2 (a drawing canvas): only the clips that
// ViewOutlineState asks of it, done on an android.graphics.Canvas.
package Q

import android.graphics.Canvas

/** Clips the platform canvas [a]. */
class p_2(val a: Canvas) {
    /** Clips to [path]. */
    fun d(path: F_2) {
        a.clipPath((path as h_2).a)
    }

    /** Clips to the rectangle; [op] 0 cuts it out, 1 keeps only it. */
    fun h(left: Float, top: Float, right: Float, bottom: Float, op: Int) {
        if (op == 0) a.clipOutRect(left, top, right, bottom) else a.clipRect(left, top, right, bottom)
    }
}
