package dev.escpos.core

/** A bitmap in the form the rasterizer consumes. */
public class RasterImage(
    public val width: Int,
    public val height: Int,
    /** ARGB pixels. Length is [width]*[height]. */
    public val argb: IntArray,
) {
    init {
        require(width > 0 && height > 0) { "RasterImage must be non-empty: ${width}x$height" }
        // The product is Int arithmetic, so a huge width and height can overflow before the
        // comparison.
        require(argb.size == width * height) {
            "argb size ${argb.size} does not match ${width}x$height (${width * height} pixels)"
        }
    }
}
