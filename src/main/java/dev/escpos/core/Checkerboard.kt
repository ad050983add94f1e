package dev.escpos.core

/**
 * The literal exceeds Int range as a Long, so toInt() keeps the low 32 bits: alpha 0xFF with zero
 * colour channels, giving opaque black.
 */
private const val CHECKERBOARD_BLACK = 0xFF_00_00_00.toInt()
private const val CHECKERBOARD_WHITE = 0xFF_FF_FF_FF.toInt()

/**
 * Builds a [columns] x [rows] checkerboard of squares, each [moduleDots]
 * device dots on a side, alternating black and white. The bitmap is
 * `(columns * moduleDots)` by `(rows * moduleDots)` device dots.
 *
 * Pixels are opaque black or opaque white ARGB ints laid out row-major.
 *
 * @throws IllegalArgumentException if [columns], [rows], or [moduleDots] is not positive.
 */
public fun checkerboardImage(columns: Int, rows: Int, moduleDots: Int): RasterImage {
    require(columns > 0 && rows > 0) { "columns and rows must be positive: ${columns}x$rows" }
    require(moduleDots > 0) { "moduleDots must be positive, was $moduleDots" }

    val width = columns * moduleDots
    val height = rows * moduleDots
    // Neither the products nor this size are checked for Int overflow, so very large inputs can
    // wrap.
    val argb = IntArray(width * height)
    for (y in 0 until height) {
        val moduleY = y / moduleDots
        val rowOffset = y * width
        for (x in 0 until width) {
            val moduleX = x / moduleDots
            // Module (0, 0) at the top-left is black; modules alternate in both directions because
            // the parity of moduleX + moduleY flips at each step.
            argb[rowOffset + x] =
                if (((moduleX + moduleY) % 2) == 0) CHECKERBOARD_BLACK else CHECKERBOARD_WHITE
        }
    }
    return RasterImage(width, height, argb)
}
