package dev.escpos.render

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import dev.escpos.core.RasterImage

/** Decode an encoded image byte array into core's platform-neutral [RasterImage] (packed ARGB). */
fun decodeToRasterImage(bytes: ByteArray): RasterImage = bytes.decodeToImageBitmap().toRasterImage()

/** Read an [ImageBitmap]'s pixels into core's platform-neutral packed-ARGB [RasterImage]. */
fun ImageBitmap.toRasterImage(): RasterImage {
    // Sized width times height, for example 384 by 10 gives 3840 packed ARGB ints, row by row.
    val pixels = IntArray(width * height)
    readPixels(pixels)
    return RasterImage(width, height, pixels)
}

/** Encode core's [RasterImage] as an [ImageBitmap] (for a Compose preview readback). Encode
 *  to a BMP byte array and decode with the platform decoder. */
fun RasterImage.toImageBitmap(): ImageBitmap = encodeBmp(argb, width, height).decodeToImageBitmap()

/** BITMAPFILEHEADER (14 bytes) followed by a BITMAPV4HEADER (108 bytes). */
private const val BMP_HEADER_SIZE = 14 + 108

/**
 * A 32-bit BI_BITFIELDS BMP of [argb]: top-down rows (negative height), each pixel stored
 * little-endian under the masks A=0xFF000000, R=0x00FF0000, G=0x0000FF00, B=0x000000FF, so the
 * decoder reads back the same ARGB value, alpha included.
 */
private fun encodeBmp(argb: IntArray, width: Int, height: Int): ByteArray {
    val out = java.nio.ByteBuffer.allocate(BMP_HEADER_SIZE + argb.size * 4)
        .order(java.nio.ByteOrder.LITTLE_ENDIAN)
    out.put('B'.code.toByte()).put('M'.code.toByte()).putInt(out.capacity()).putInt(0).putInt(BMP_HEADER_SIZE)
    out.putInt(108).putInt(width).putInt(-height).putShort(1).putShort(32)
    out.putInt(3).putInt(argb.size * 4).putInt(2835).putInt(2835).putInt(0).putInt(0) // 3 = BI_BITFIELDS
    out.putInt(0x00FF0000).putInt(0x0000FF00).putInt(0x000000FF).putInt(0xFF000000.toInt())
    out.putInt(0x73524742) // 'sRGB' colour space; its endpoints and gammas (48 bytes) stay zero
    out.position(BMP_HEADER_SIZE)
    argb.forEach { out.putInt(it) }
    return out.array()
}
