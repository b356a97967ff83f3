// Stands in for the shrunk library classes Q.F_2 (a path), Q.h_2 (a path over
// android.graphics.Path) and Q.G_2 (makes a new path).
package Q

import android.graphics.Path

/** A path; h_2 is the only kind. */
interface F_2 {
    companion object {
        /** Adds [rrect] with its four corner radii to [path]. */
        fun b(path: F_2, rrect: P.e_2) {
            val radii = listOf(rrect.e, rrect.f, rrect.g, rrect.h)
                .flatMap { listOf(P.a_2.b(it), P.a_2.c(it)) }
                .toFloatArray()
            (path as h_2).a.addRoundRect(rrect.a, rrect.b, rrect.c, rrect.d, radii, Path.Direction.CCW)
        }
    }
}

/** A path drawn by the platform path [a]. */
class h_2(val a: Path = Path()) : F_2 {
    /** Clears the path. */
    fun e() = a.reset()
}

object G_2 {
    /** A new empty path. */
    fun h(): h_2 = h_2()
}
