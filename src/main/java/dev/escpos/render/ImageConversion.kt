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
