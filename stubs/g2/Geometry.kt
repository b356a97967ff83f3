// Stands in for the shrunk library classes g2.k_2 (packs a size or corner radius: first float's raw
// bits in the high 32 bits, second's in the low 32; P.f_2 and P.a_2 read them) and g2.c_2 (tells
// whether a rounded rectangle has one circular radius).
package g2

object k_2 {
    /** Packs the corner radius ([x], [y]). */
    fun b(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    /** Packs the size ([width], [height]). */
    fun e(width: Float, height: Float): Long = b(width, height)
}

object c_2 {
    /** True when all four corners of [r] share one radius whose x and y are equal. */
    fun F(r: P.e_2): Boolean = r.e == r.f && r.e == r.g && r.e == r.h && P.a_2.b(r.e) == P.a_2.c(r.e)
}
