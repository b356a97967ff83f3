// Stands in for the shrunk library classes Q.E_2 (an outline shape) and its cases Q.C_2
// (rectangle), Q.D_2 (rounded rectangle) and Q.B_2 (generic path).
package Q

/** The shape of an outline. */
sealed class E_2

/** A rectangle [a]. */
class C_2(val a: P.d_2) : E_2()

/** A rounded rectangle [a]. */
class D_2(val a: P.e_2) : E_2()

/** Any path [a]. */
class B_2(val a: F_2) : E_2()
