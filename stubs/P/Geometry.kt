// Stands in for the shrunk geometry classes of package P: P.a_2 (corner radius), P.c_2 (offset),
// P.f_2 (size), P.e_2 (rounded rectangle) and P.d_2 (rectangle; the callers never name it).
// A packed Long holds two floats' raw bits: high 32 bits = x or width, low 32 bits = y or height
// (Z.c_2 and g2.k_2 pack them).
package P

/** Reads a packed corner radius. */
object a_2 {
    /** The x radius. */
    fun b(packed: Long): Float = Float.fromBits((packed ushr 32).toInt())

    /** The y radius. */
    fun c(packed: Long): Float = Float.fromBits(packed.toInt())
}

/** Reads a packed offset. */
object c_2 {
    /** The x offset. */
    fun d(packed: Long): Float = Float.fromBits((packed ushr 32).toInt())

    /** The y offset. */
    fun e(packed: Long): Float = Float.fromBits(packed.toInt())
}

/** Reads a packed size. */
object f_2 {
    /** The width. */
    fun d(packed: Long): Float = Float.fromBits((packed ushr 32).toInt())

    /** The height. */
    fun b(packed: Long): Float = Float.fromBits(packed.toInt())
}

/** A rectangle with left [a], top [b], right [c] and bottom [d]. */
class d_2(val a: Float, val b: Float, val c: Float, val d: Float) {
    /** The height. */
    fun b(): Float = d - b

    /** The width. */
    fun c(): Float = c - a
}

/**
 * A rounded rectangle with left [a], top [b], right [c] and bottom [d], and the packed corner radii
 * [e] (top left), [f] (top right), [g] (bottom right) and [h] (bottom left).
 */
class e_2(
    val a: Float,
    val b: Float,
    val c: Float,
    val d: Float,
    val e: Long,
    val f: Long,
    val g: Long,
    val h: Long
) {
    /** The height. */
    fun a(): Float = d - b

    /** The width. */
    fun b(): Float = c - a
}
