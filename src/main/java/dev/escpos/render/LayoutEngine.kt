/*
 * Turns a receipt's blocks into positioned draw actions stacked top to bottom at a fixed dot
 * width. layout walks the blocks in order and passes a running y to place. place picks a helper by
 * block kind, and each helper returns a Placed holding the block's height and a draw lambda in
 * block-local coordinates. All text goes through measure. measure, alignOffset and placeRows read
 * the direction field, which only layout sets, so layout must run before any placement for that
 * direction to apply.
 */
package dev.escpos.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize

import dev.escpos.core.Block
import dev.escpos.core.Cell
import dev.escpos.core.Col
import dev.escpos.core.LayoutDirection
import dev.escpos.core.Overflow
import dev.escpos.core.Receipt
import dev.escpos.core.TextAlign
import dev.escpos.core.TextStyle
import dev.escpos.core.VAlign
import dev.escpos.core.resolveColumnWidths
import dev.escpos.render.barcode.Code39Encoder
import dev.escpos.render.qr.QrEncoder

/**
 * Lays out a [Receipt] into a list of positioned [Placed] blocks at a fixed
 * [contentWidth] (in printer dots).
 */
internal class LayoutEngine(
    private val contentWidth: Int,
    marginDots: Int,
    private val measurer: TextMeasurer,
    private val fontLookup: FontLookup,
) {
    /**
     * Horizontal margin in dots, which every draw lambda adds to x; y inside each lambda starts at
     * 0, the block's own top.
     */
    private val left = marginDots.toFloat()
    /**
     * Set at the start of each layout call, so it holds the direction of the most recently
     * laid-out receipt.
     */
    private var direction: LayoutDirection = LayoutDirection.Ltr

    /**
     * Blocks stack with no extra spacing, so heights 30, 8 and 50 give tops 0, 30 and 38 and a
     * total height of 88. map runs in order, which keeps the y updated in the lambda correct.
     */
    fun layout(receipt: Receipt): LaidOut {
        direction = receipt.direction
        var y = 0
        val out = receipt.blocks.map { block ->
            val placed = place(block, y, receipt.defaultStyle)
            y += placed.height
            placed
        }
        return LaidOut(out, y)
    }

    private fun place(block: Block, y: Int, defaultStyle: TextStyle): Placed = when (block) {
        is Block.Text -> {
            // With fillWidth the layout is exactly contentWidth wide, so the text's own alignment
            // positions it across the line.
            val result = measure(block.text, block.style, block.align, contentWidth, wrap = true, fillWidth = true)
            Placed(y, result.size.height) { drawText(result, topLeft = Offset(left, 0f)) }
        }

        is Block.Image -> placeImage(block, y)

        is Block.Qr -> placeQr(block, y)

        is Block.Barcode -> placeBarcode(block, y, defaultStyle)

        is Block.Line -> placeRows(listOf(block.cells), block.cols, block.gap, y, defaultStyle)

        is Block.Table -> placeRows(block.rows, block.cols, block.gap, y, defaultStyle)

        is Block.Space -> Placed(y, block.dots) {}

        is Block.Rule -> Placed(y, block.thickness + 4) {
            // The block is 4 dots taller than the rule, and drawing at y 2 leaves 2 dots of space
            // above and below it.
            drawRect(Color.Black, topLeft = Offset(left, 2f), size = Size(contentWidth.toFloat(), block.thickness.toFloat()))
        }
    }

    private fun placeImage(block: Block.Image, y: Int): Placed {
        // Width is capped at the image's own width and the content width, and floored at 1; the
        // height then scales by the same factor, e.g. a 768x200 image into 384 dots gives scale
        // 0.5 and height 100. A maximum wider than the image keeps it at its natural size.
        val target = (block.maxWidthDots ?: block.image.width).coerceAtMost(block.image.width)
            .coerceAtMost(contentWidth).coerceAtLeast(1)
        val scale = target.toFloat() / block.image.width
        val h = (block.image.height * scale).toInt().coerceAtLeast(1)
        // Alignment uses the scaled target width, so a centred image stays centred after
        // shrinking.
        val x = left + alignOffset(block.align, contentWidth, target)
        // Converted once during layout and reused by every draw of this block.
        val bitmap = block.image.toImageBitmap()
        return Placed(y, h) {
            translate(x, 0f) { drawImage(bitmap, dstSize = IntSize(target, h)) }
        }
    }

    private fun placeQr(block: Block.Qr, y: Int): Placed {
        // The error-correction level is fixed at M; the matrix is square, so size gives both its
        // width and its height.
        val matrix = QrEncoder.encode(block.data, QrEncoder.Ecc.M)
        // For example, 25 modules at 4 dots each give a 100-dot square. The block height equals
        // this side, with no extra padding.
        val side = matrix.size * block.moduleDots
        val x = left + alignOffset(block.align, contentWidth, side)
        return Placed(y, side) {
            for (row in 0 until matrix.size) for (col in 0 until matrix.size) {
                // Each dark module is drawn as its own square of moduleDots, offset by column and
                // row.
                if (matrix[row, col]) {
                    drawRect(
                        Color.Black,
                        topLeft = Offset(x + col * block.moduleDots, row * block.moduleDots.toFloat()),
                        size = Size(block.moduleDots.toFloat(), block.moduleDots.toFloat()),
                    )
                }
            }
        }
    }

    /**
     * Draws a Code39 barcode plus an optional readable caption underneath.
     */
    private fun placeBarcode(block: Block.Barcode, y: Int, defaultStyle: TextStyle): Placed {
        val widths = Code39Encoder.encode(block.data)
        // The encoder's widths are counted in modules, so widths summing to 120 at 2 dots per
        // module give a 240-dot barcode.
        val barsWidth = widths.sum() * block.moduleDots
        val barsX = left + alignOffset(block.align, contentWidth, barsWidth)

        // The caption uses the receipt's default style on one line and is not stretched, so its
        // measured width can be aligned on its own below the bars.
        val textResult = if (block.showText) measure(block.data, defaultStyle, block.align, contentWidth, wrap = false, fillWidth = false) else null
        val textGap = if (textResult != null) 4 else 0
        // For example, 80-dot bars plus a 4-dot gap and a 24-dot caption give 108.
        val totalHeight = block.heightDots + textGap + (textResult?.size?.height ?: 0)

        return Placed(y, totalHeight) {
            var x = barsX
            // Even entries are bars, odd entries are the spaces between them.
            widths.forEachIndexed { index, width ->
                val moduleWidth = (width * block.moduleDots).toFloat()
                if (index % 2 == 0) drawRect(Color.Black, topLeft = Offset(x, 0f), size = Size(moduleWidth, block.heightDots.toFloat()))
                x += moduleWidth
            }
            if (textResult != null) {
                val textX = left + alignOffset(block.align, contentWidth, textResult.size.width)
                drawText(textResult, topLeft = Offset(textX, (block.heightDots + textGap).toFloat()))
            }
        }
    }

    private fun placeRows(
        rows: List<List<Cell>>,
        cols: List<Col>,
        gap: Int,
        y: Int,
        defaultStyle: TextStyle,
    ): Placed {
        // Column widths are resolved by resolveColumnWidths, which is given naturalWidth as its
        // measuring callback.
        val widths = resolveColumnWidths(cols, rows, contentWidth, gap, defaultStyle) { text, style ->
            naturalWidth(text, style)
        }
        val laid = rows.map { row ->
            row.mapIndexed { i, cell ->
                val col = cols[i]
                // Style precedence runs from the cell to the column to the receipt default, and
                // alignment from the cell to the column.
                val style = cell.style ?: col.style ?: defaultStyle
                val align = cell.align ?: col.align
                // Nowrap columns measure on one line with tabular figures so digits line up. Every
                // cell is stretched to its column width so its alignment takes effect inside the
                // column.
                measure(cell.text, style, align, widths[i], wrap = !col.nowrap, overflow = col.overflow, tabularFigures = col.nowrap, fillWidth = true)
            }
        }
        // A row is as tall as its tallest cell; maxOf throws on an empty row.
        val rowHeights = laid.map { cells -> cells.maxOf { it.size.height } }
        val height = rowHeights.sum()

        // In RTL, columns flow right-to-left so the first column sits on the right edge.
        val rtl = direction == LayoutDirection.Rtl
        return Placed(y, height) {
            var rowTop = 0f
            laid.forEachIndexed { r, cells ->
                var cx: Float = if (rtl) (left + contentWidth) else left
                cells.forEachIndexed { i, result ->
                    if (rtl) cx -= widths[i]
                    val vOffset = when (rows[r][i].vAlign) {
                        VAlign.Top -> 0f
                        // For example, a 40-dot row with a 24-dot cell gives an offset of 8.
                        VAlign.Center -> (rowHeights[r] - result.size.height) / 2f
                        VAlign.Bottom -> (rowHeights[r] - result.size.height).toFloat()
                    }
                    drawText(result, topLeft = Offset(cx, rowTop + vOffset))
                    // LTR advances by width plus gap, while RTL only steps left by the gap. With
                    // content 384, margin 0, widths 200 and 150 and gap 10, the RTL cells land at
                    // x 184 and 24.
                    cx += if (rtl) -gap else widths[i] + gap
                }
                rowTop += rowHeights[r]
            }
        }
    }

    /** Measured width of [text] at [style] with no wrapping and no re-alignment. */
    private fun naturalWidth(text: String, style: TextStyle): Int =
        measure(text, style, TextAlign.Start, contentWidth, wrap = false, tabularFigures = true, fillWidth = false).size.width

    /**
     * Only Ellipsis maps to ellipsizing and every other overflow clips. Without wrap the text is
     * also capped at a single line.
     */
    private fun measure(
        text: String,
        style: TextStyle,
        align: TextAlign,
        width: Int,
        wrap: Boolean,
        overflow: Overflow = Overflow.Wrap,
        tabularFigures: Boolean = false,
        fillWidth: Boolean,
    ): TextLayoutResult = measurer.measure(
        text = text,
        style = style.toComposeTextStyle(align, fontLookup, tabularFigures),
        overflow = if (overflow == Overflow.Ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = wrap,
        maxLines = if (wrap) Int.MAX_VALUE else 1,
        constraints = Constraints(
            // When [fillWidth] is set, minWidth == maxWidth so the result is exactly
            // [width] wide; otherwise [width] is only a ceiling.
            minWidth = if (fillWidth) width else 0,
            maxWidth = width,
        ),
        layoutDirection = direction.toCompose(),
    )

    /**
     * Offset of an aligned inner box of width [inner] within an outer box of width [outer].
     * Alignment is logical (Start/End), so in RTL it mirrors — "end" is the left edge.
     */
    private fun alignOffset(align: TextAlign, outer: Int, inner: Int): Float {
        // Mirroring makes End in RTL act like Start, giving offset 0, which is the left edge.
        val a = if (direction == LayoutDirection.Rtl) align.mirrored() else align
        return when (a) {
            // With outer 384 and inner 100, Center gives 142 by integer division and End gives
            // 284.
            TextAlign.Center -> ((outer - inner) / 2).toFloat()
            TextAlign.End -> (outer - inner).toFloat()
            else -> 0f
        }
    }

    private fun TextAlign.mirrored() = when (this) {
        TextAlign.Start -> TextAlign.End
        TextAlign.End -> TextAlign.Start
        TextAlign.Center -> TextAlign.Center
    }
}
