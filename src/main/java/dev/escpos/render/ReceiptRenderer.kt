package dev.escpos.render

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import dev.escpos.core.EscPos
import dev.escpos.core.RasterMode
import dev.escpos.core.Receipt
import dev.escpos.core.bands
import dev.escpos.core.threshold
import kotlin.math.min

/** Lays out a receipt and renders it to ESC/POS bytes, drawing and banding at most
 *  [RenderConfig.sliceHeight] rows at a time. */
public class ReceiptRenderer(
    private val config: RenderConfig,
    private val measurer: TextMeasurer,
    private val fontLookup: FontLookup = FontLookup.Default,
) {
    public fun render(receipt: Receipt): Sequence<ByteArray> = sequence {
        val laidOut = layoutEngine().layout(receipt)
        yield(EscPos.INIT)
        if (config.rasterMode == RasterMode.EscAsterisk) {
            // Line spacing is set to bandHeight so each ESC * band advances the paper by exactly
            // its own height, leaving no gaps between bands.
            yield(EscPos.lineSpacing(config.bandHeight))
        }
        var sliceTop = 0
        // An empty layout with totalHeight 0 yields no bands, only init, feed and cut.
        while (sliceTop < laidOut.totalHeight) {
            val remaining = laidOut.totalHeight - sliceTop
            val rawHeight = min(config.sliceHeight, remaining)
            // Align non-final slice heights to bandHeight so seams between slices coincide
            // with band boundaries.
            val candidate = rawHeight - (rawHeight % config.bandHeight)
            // A slice smaller than bandHeight keeps its raw height so the loop always advances;
            // the final slice may be any height, so only seams between full slices align to bands.
            val height = if (rawHeight == remaining) rawHeight else if (candidate > 0) candidate else rawHeight
            val rows = renderSliceRows(laidOut, sliceTop, height)
            yieldAll(bands(rows, config.dotWidth, config.bandHeight, config.rasterMode))
            sliceTop += height
        }
        yield(EscPos.feed(config.feedDotsAfterContent))
        yield(EscPos.cut(config.cutMode))
    }

    internal fun renderAllRowsForTest(receipt: Receipt): List<ByteArray> = renderPreviewRows(receipt)

    /** Render the whole receipt as a single slice and return its thresholded 1-bit rows.
     *  Same drawing pipeline as [render]. */
    public fun renderPreviewRows(receipt: Receipt): List<ByteArray> {
        val laidOut = layoutEngine().layout(receipt)
        // An empty layout has no rows, and a bitmap of height 0 cannot be made.
        if (laidOut.totalHeight == 0) return emptyList()
        // A single slice of totalHeight allocates a bitmap for the whole receipt.
        return renderSliceRows(laidOut, 0, laidOut.totalHeight)
    }

    private fun layoutEngine(): LayoutEngine =
        LayoutEngine(config.contentWidth, config.marginDots, measurer, fontLookup)

    private fun renderSliceRows(laidOut: LaidOut, top: Int, height: Int): List<ByteArray> {
        val pixels = renderSlicePixels(laidOut, top, height)
        return threshold(pixels, config.dotWidth, height, config.thresholdCutoff)
    }

    private fun renderSlicePixels(laidOut: LaidOut, top: Int, height: Int): IntArray {
        // Each slice gets a fresh bitmap only dotWidth wide and height tall, so memory stays
        // bounded by sliceHeight instead of the whole receipt.
        val bitmap = ImageBitmap(config.dotWidth, height, ImageBitmapConfig.Argb8888)
        val drawScope = CanvasDrawScope()

        drawScope.draw(
            density = Density(1f, 1f), // pixel unit: Dp == Px == dots
            layoutDirection = LayoutDirection.Ltr,
            canvas = Canvas(bitmap),
            size = Size(config.dotWidth.toFloat(), height.toFloat()),
        ) {
            // Paint a white background so areas not covered by any block read as white
            // (not transparent).
            drawRect(Color.White, size = size)
            for (block in laidOut.placed) {
                // Skip blocks wholly above or below this slice, e.g. a block at y 100, height 20
                // is drawn only by slices whose top is below 120 and whose bottom is past 100.
                if (block.y + block.height <= top) continue
                if (block.y >= top + height) continue
                // translate shifts origin from content coords (y=0 at top of receipt) to
                // slice-local coords (y=0 at top of this slice).
                translate(0f, (block.y - top).toFloat(), block.draw)
            }
        }

        val pixels = IntArray(config.dotWidth * height)
        bitmap.readPixels(pixels)

        return pixels
    }
}

/** Default number of dots fed after the content, before the cut. */
public const val DEFAULT_FEED_DOTS_AFTER_CONTENT: Int = 60
