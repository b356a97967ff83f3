// Stands in for the shrunk library class Z.c_2: packs an offset (x in the high 32 bits, y in the
// low 32 bits, each as raw float bits; P.c_2 reads it).
package Z

object c_2 {
    /** Packs the offset ([x], [y]). */
    fun d(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
}
