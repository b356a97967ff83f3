/*
 * Keeps a platform Outline in step with a Compose outline shape and uses the same geometry to clip
 * a canvas. updateShape stores alpha, size, the shape and whether clipping or a shadow is needed,
 * and marks the outline dirty when shape or clip change. getOutline and draw both call
 * rebuildOutline, which recomputes only when dirty. A rebuild turns rectangles and simple rounded
 * rects into platform rect or round-rect outlines, and other shapes into a convex path. It also
 * records the origin, size, radius or path that draw later clips with.
 */
package view.support

import android.graphics.Outline
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Outline as ComposeOutline
import androidx.compose.ui.graphics.Path

class ViewOutlineState {
    /**
     * Starts fully opaque; updateShape overwrites alpha on every call.
     */
    @get:JvmName("outlineObject") val outline = Outline().apply { alpha = 1f }

    var shape: ComposeOutline? = null
    /**
     * Reused for non-simple rounded rects so each rebuild does not allocate a new path.
     */
    var pathCache: AndroidPath? = null

    // Manages a Path for shapes that don't have a simple outline
    var cachedPath: Path? = null

    // True whenever the outline should be recalculated before being returned.
    var outlineDirty = false

    // True when the outline path cannot be used for clipping.
    var pathClipDirty = false

    /**
     * pathOutline and roundRectCache hold the round-rect clip path built by draw, together with
     * the rect it was built from.
     */
    var pathOutline: Path? = null
    var roundRectCache: RoundRect? = null
    /**
     * Origin and size of the shape bounds, set on rebuild; updateShape sets sizeExtent to the
     * given size first.
     */
    var sizeOrigin: Offset = Offset.Zero
    var sizeExtent: Size = Size.Zero
    /**
     * Non-zero only after a simple rounded rect; draw then clips to a round rect with this radius.
     */
    var cornerRadius = 0f
    /**
     * True when a shape exists and either clip is requested or shadow elevation is positive.
     */
    var hasClip = false

    fun getOutline(): Outline? {
        rebuildOutline()
        // Returns null when neither clip nor shadow applies, so callers get no outline at all.
        return if (hasClip) outline else null
    }

    fun updateShape(
        newShape: ComposeOutline?,
        alpha: Float,
        clip: Boolean,
        shadowElevation: Float,
        size: Size
    ): Boolean {
        outline.alpha = alpha

        // Shapes are compared with equals, so an equal new shape leaves the outline clean.
        val shapeChanged = shape != newShape
        if (shapeChanged) {
            shape = newShape
            outlineDirty = true
        }
        // Size is stored on every call; only a shape or clip change marks the outline dirty.
        sizeExtent = size

        val newHasClip = newShape != null && (clip || shadowElevation > 0f)

        if (hasClip != newHasClip) {
            hasClip = newHasClip
            outlineDirty = true
        }

        // True only when the shape itself changed, not for alpha, size or clip changes.
        return shapeChanged
    }

    fun rebuildOutline() {
        if (outlineDirty) {
            // Origin, radius and path are reset first, so each branch sets only what it needs.
            sizeOrigin = Offset.Zero
            cornerRadius = 0.0f
            cachedPath = null
            outlineDirty = false
            pathClipDirty = false
            val sh = shape
            // A missing shape, no clip, or a zero or negative width or height gives an empty
            // outline.
            if (sh == null || !hasClip || !(sizeExtent.width > 0.0f && sizeExtent.height > 0.0f)) {
                outline.setEmpty()
            } else {
                when (sh) {
                    is ComposeOutline.Rectangle -> {
                        val rect = sh.rect
                        sizeOrigin = Offset(rect.left, rect.top)
                        sizeExtent = Size(rect.width, rect.height)
                        // Edges are rounded to whole pixels; for example, left 0.4 becomes 0 and
                        // right 10.6 becomes 11.
                        outline.setRect(
                            Math.round(rect.left),
                            Math.round(rect.top),
                            Math.round(rect.right),
                            Math.round(rect.bottom)
                        )
                    }

                    is ComposeOutline.Rounded -> {
                        val rrect = sh.roundRect
                        val cornerRadius = rrect.topLeftCornerRadius.x
                        sizeOrigin = Offset(rrect.left, rrect.top)
                        sizeExtent = Size(rrect.width, rrect.height)
                        // A simple rounded rect uses the platform round-rect outline with its top-left
                        // radius; otherwise a path is built.
                        if (rrect.isSimple) {
                            outline.setRoundRect(
                                Math.round(rrect.left),
                                Math.round(rrect.top),
                                Math.round(rrect.right),
                                Math.round(rrect.bottom),
                                cornerRadius
                            )
                            this.cornerRadius = cornerRadius
                        } else {
                            // we have to compute a temporary path (possibly cached)
                            val composePath = pathCache ?: AndroidPath().also {
                                pathCache = it
                            }

                            // reset clears the previous rounded rect before the new one is added.
                            composePath.reset()
                            composePath.addRoundRect(rrect)
                            setOutlinePath(composePath)
                        }
                    }

                    is ComposeOutline.Generic -> {
                        setOutlinePath(sh.path)
                    }
                }
            }
        }
    }

    fun setOutlinePath(composePath: Path) {
        // setConvexPath needs an android.graphics.Path, which only AndroidPath exposes here; any other
        // path type throws.
        if (composePath !is AndroidPath) {
            throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        }
        val androidPath = composePath.internalPath
        outline.setConvexPath(androidPath)
        // pathClipDirty records that the platform reports this outline cannot be used to clip.
        pathClipDirty = !outline.canClip()
        // Storing the path makes draw clip with it directly.
        cachedPath = composePath
    }

    fun draw(canvas: Canvas) {
        rebuildOutline()

        // A stored path takes priority over round-rect and rect clipping.
        cachedPath?.let {
            canvas.clipPath(it)
            return
        }

        if (cornerRadius > 0f) {
            var path = pathOutline
            val rect = roundRectCache
            // Reuse the cached round-rect path while it still matches the current bounds and radius.
            if (
                path != null &&
                rect != null && rect.isSimple &&
                rect.left == sizeOrigin.x &&
                rect.top == sizeOrigin.y &&
                rect.right == sizeOrigin.x + sizeExtent.width &&
                rect.bottom == sizeOrigin.y + sizeExtent.height &&
                rect.topLeftCornerRadius.x == cornerRadius
            ) {
                canvas.clipPath(path)
                return
            }

            // For example, origin (0,0), size 100x50 and radius 8 give a rect spanning 0 to 100 by
            // 0 to 50 with 8 px corners.
            val corner = CornerRadius(cornerRadius, cornerRadius)
            val rrect = RoundRect(
                sizeOrigin.x,
                sizeOrigin.y,
                sizeOrigin.x + sizeExtent.width,
                sizeOrigin.y + sizeExtent.height,
                corner,
                corner,
                corner,
                corner
            )
            // The earlier path object is reused when present, so only the first build allocates.
            if (path == null) {
                path = Path()
            } else {
                path.reset()
            }
            path.addRoundRect(rrect)
            // The rect is cached with its path so the next draw can reuse the path if bounds and
            // radius still match.
            roundRectCache = rrect
            pathOutline = path
            canvas.clipPath(path)
            return
        }

        // With no path and no radius, the canvas is clipped to the plain rect given by origin and
        // size.
        canvas.clipRect(
            sizeOrigin.x,
            sizeOrigin.y,
            sizeOrigin.x + sizeExtent.width,
            sizeOrigin.y + sizeExtent.height,
            ClipOp.Intersect
        )
    }
}
