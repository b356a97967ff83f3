package view.support

import android.graphics.Outline

/**
 * Caches one Outline for a shape; it is rebuilt lazily, and only while outlineDirty is set.
 */
class ViewOutlineState {
    @get:JvmName("outlineObject") val outline = Outline().apply { alpha = 1f }

    var shape: Q.E_2? = null
    var pathCache: Q.h_2? = null

    // Manages a Path for shapes that don't have a simple outline
    var cachedPath: Q.F_2? = null

    // True whenever the outline should be recalculated before being returned.
    var outlineDirty = false

    // True when the outline path cannot be used for clipping.
    var pathClipDirty = false

    var pathOutline: Q.F_2? = null
    var roundRectCache: P.e_2? = null
    var sizeOrigin: Long = 0L
    var sizeExtent: Long = 0L
    var cornerRadius = 0f
    var hasClip = false

    /**
     * No outline is returned unless there is a shape that clips or casts a shadow.
     */
    fun getOutline(): Outline? {
        rebuildOutline()
        return if (hasClip) outline else null
    }

    fun updateShape(
        newShape: Q.E_2?,
        alpha: Float,
        clip: Boolean,
        shadowElevation: Float,
        size: Long
    ): Boolean {
        // Alpha is written straight into the outline on every call and never marks it dirty.
        outline.alpha = alpha

        val shapeChanged = shape != newShape
        if (shapeChanged) {
            shape = newShape
            outlineDirty = true
        }
        sizeExtent = size

        // An outline is needed only for a non-null shape that clips or has elevation above zero.
        val newHasClip = newShape != null && (clip || shadowElevation > 0f)

        if (hasClip != newHasClip) {
            hasClip = newHasClip
            outlineDirty = true
        }

        // True only when the shape changed; a change in clip state alone still returns false.
        return shapeChanged
    }

    fun rebuildOutline() {
        if (outlineDirty) {
            // Derived fields are reset first so values from the previous shape cannot carry over.
            sizeOrigin = 0L
            cornerRadius = 0.0f
            cachedPath = null
            outlineDirty = false
            pathClipDirty = false
            val sh = shape
            // An empty outline is set when either dimension of sizeExtent is zero or negative,
            // even with a shape present.
            if (sh == null || !hasClip || !(P.f_2.d(sizeExtent) > 0.0f && P.f_2.b(sizeExtent) > 0.0f)) {
                outline.setEmpty()
            } else {
                when (sh) {
                    is Q.C_2 -> {
                        val rect = sh.a
                        sizeOrigin = Z.c_2.d(rect.a, rect.b)
                        // The shape's own bounds replace the size passed to updateShape.
                        sizeExtent = g2.k_2.e(rect.c(), rect.b())
                        outline.setRect(
                            Math.round(rect.a),
                            Math.round(rect.b),
                            Math.round(rect.c),
                            Math.round(rect.d)
                        )
                    }

                    is Q.D_2 -> {
                        val rrect = sh.a
                        val cornerRadius = P.a_2.b(rrect.e)
                        sizeOrigin = Z.c_2.d(rrect.a, rrect.b)
                        sizeExtent = g2.k_2.e(rrect.b(), rrect.a())
                        // When F accepts the rounded rect, the platform round-rect outline is used
                        // with the single radius from e; otherwise a path is built.
                        if (g2.c_2.F(rrect)) {
                            outline.setRoundRect(
                                Math.round(rrect.a),
                                Math.round(rrect.b),
                                Math.round(rrect.c),
                                Math.round(rrect.d),
                                cornerRadius
                            )
                            this.cornerRadius = cornerRadius
                        } else {
                            // we have to compute a temporary path (possibly cached)
                            val composePath = pathCache ?: Q.G_2.h().also {
                                pathCache = it
                            }

                            composePath.e()
                            Q.F_2.b(composePath, rrect)
                            setOutlinePath(composePath)
                        }
                    }

                    is Q.B_2 -> {
                        setOutlinePath(sh.a)
                    }
                }
            }
        }
    }

    fun setOutlinePath(composePath: Q.F_2) {
        // setConvexPath needs an android.graphics.Path, which only Q.h_2 exposes here; any other
        // path type throws.
        if (composePath !is Q.h_2) {
            throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        }
        val androidPath = composePath.a
        outline.setConvexPath(androidPath)
        // pathClipDirty records that Outline.canClip() refused this path.
        pathClipDirty = !outline.canClip()
        cachedPath = composePath
    }

    /**
     * Order matters: a cached path wins, then a rounded rect when cornerRadius is above zero, else
     * a plain rect.
     */
    fun draw(frameBuilder: Q.p_2) {
        rebuildOutline()

        cachedPath?.let {
            frameBuilder.d(it)
            return
        }

        // cornerRadius is above zero only after the round-rect branch of rebuildOutline.
        if (cornerRadius > 0f) {
            var path = pathOutline
            val rect = roundRectCache
            // Reuse the cached round-rect path while it still matches the current bounds and radius.
            if (
                path != null &&
                rect != null && g2.c_2.F(rect) &&
                rect.a == P.c_2.d(sizeOrigin) &&
                rect.b == P.c_2.e(sizeOrigin) &&
                rect.c == P.c_2.d(sizeOrigin) + P.f_2.d(sizeExtent) &&
                rect.d == P.c_2.e(sizeOrigin) + P.f_2.b(sizeExtent) &&
                P.a_2.b(rect.e) == cornerRadius
            ) {
                frameBuilder.d(path)
                return
            }

            val radius = g2.k_2.b(cornerRadius, cornerRadius)
            val corner = g2.k_2.b(P.a_2.b(radius), P.a_2.c(radius))
            val rrect = P.e_2(
                P.c_2.d(sizeOrigin),
                P.c_2.e(sizeOrigin),
                P.c_2.d(sizeOrigin) + P.f_2.d(sizeExtent),
                P.c_2.e(sizeOrigin) + P.f_2.b(sizeExtent),
                corner,
                corner,
                corner,
                corner
            )
            // The existing path object is reused rather than allocated on every draw.
            if (path == null) {
                path = Q.G_2.h()
            } else {
                (path as Q.h_2).e()
            }
            Q.F_2.b(path, rrect)
            roundRectCache = rrect
            pathOutline = path
            frameBuilder.d(path)
            return
        }

        frameBuilder.h(
            P.c_2.d(sizeOrigin),
            P.c_2.e(sizeOrigin),
            P.c_2.d(sizeOrigin) + P.f_2.d(sizeExtent),
            P.c_2.e(sizeOrigin) + P.f_2.b(sizeExtent),
            1
        )
    }
}
