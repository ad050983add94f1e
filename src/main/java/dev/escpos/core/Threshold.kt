package dev.escpos.core

/** Default luminance cut-off for [threshold] (dark pixels below this become ink). */
const val DEFAULT_THRESHOLD_CUTOFF: Int = 128

/**
 * Threshold an ARGB [pixels] buffer (row-major, `width * height` long; alpha is
 * ignored) into monochrome raster rows: **bit-set = ink (black), MSB-first**.
 *
 * The luminance uses the integer BT.601 approximation
 * (`0.299r + 0.587g + 0.114b`).
 */
fun threshold(
    pixels: IntArray,
    width: Int,
    height: Int,
    cutoff: Int = DEFAULT_THRESHOLD_CUTOFF,
): List<ByteArray> {
    require(width > 0 && height > 0) { "threshold requires a non-empty image: ${width}x$height" }
    // Checked up front so indexing below can never run past the buffer.
    require(pixels.size == width * height) {
        "pixels size ${pixels.size} does not match ${width}x$height (${width * height} required)"
    }
    // Rows are padded to whole bytes, so 10 pixels take 2 bytes and the last 6 bits stay clear (no
    // ink).
    val bytesPerRow = (width + 7) / 8
    return List(height) { y ->
        ByteArray(bytesPerRow).also { row ->
            val rowOffset = y * width
            for (x in 0 until width) {
                val argb = pixels[rowOffset + x]
                val r = (argb ushr 16) and 0xFF
                val g = (argb ushr 8) and 0xFF
                val b = argb and 0xFF
                // Weights 77/151/28 sum to 256, so shr 8 keeps y8 in 0..255; pure white gives 255
                // and is never ink at the default cut-off.
                val y8 = (r * 77 + g * 151 + b * 28) shr 8
                // Pixel 0 lands on bit 0x80 of byte 0 and pixel 9 on 0x40 of byte 1.
                if (y8 < cutoff) row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
    }
}
