/*
 * Renders receipts to preview dot rows and to ESC/POS streams and checks that they agree. bandRows
 * parses a stream's band commands back into dot rows, so they can be compared with
 * renderPreviewRows. scan pads preview rows with paper and decodes them with ZXing, which shows
 * the QR code and barcode are readable. Other tests check where blocks land in the preview, the
 * reading direction of table columns, font lookup and fallback, the diagnostic receipt, and how
 * ARGB images with alpha are decoded and printed. renderer, sampleReceipt and scan are also used
 * by TransportTest.
 */
package dev.escpos.render

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import dev.escpos.core.EscPos
import dev.escpos.core.LayoutDirection
import dev.escpos.core.PrinterProfile
import dev.escpos.core.RasterImage
import dev.escpos.core.RasterMode
import dev.escpos.core.Receipt
import dev.escpos.core.TextStyle
import dev.escpos.core.checkerboardImage
import dev.escpos.core.content
import dev.escpos.core.fixed
import dev.escpos.core.flex
import dev.escpos.core.receipt
import dev.escpos.fonts.NotoFontLookup
import dev.escpos.fonts.diagnosticReceipt
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * One Compose measurer shared by every renderer in this file. Its direction is Compose's own,
 * apart from the receipt's dev.escpos.core.LayoutDirection.
 */
private val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), androidx.compose.ui.unit.LayoutDirection.Ltr)

/**
 * Uses FontLookup.Default unless a lookup is passed.
 */
fun renderer(config: RenderConfig, fonts: FontLookup = FontLookup.Default) = ReceiptRenderer(config, measurer, fonts)

/** A sale receipt with one block of every kind. */
fun sampleReceipt(direction: LayoutDirection = LayoutDirection.Ltr): Receipt = receipt(TextStyle(), direction) {
    text("CORNER SHOP", style = TextStyle(fontSize = 32))
    line { left("Till 3"); right("12:04") }
    table(flex(), content()) { header("Item", "Price", TextStyle(underline = true)); row("Tea", "2.50") }
    // The list overload of table, mixing flex, fixed and content columns.
    table(listOf(flex(), fixed(60), content())) { row("Cake", "2", "7.00") }
    rule()
    space(60)
    // Four 8-dot modules across one row give a 32 by 8 image.
    image(checkerboardImage(columns = 4, rows = 1, moduleDots = 8))
    space(30)
    qr("https://example.com/r/1234")
    space(30)
    barcode("0123456789")
}

/**
 * The most significant bit is the leftmost dot. For example, x = 9 reads byte 1, bit 6 (mask
 * 0x40).
 */
private fun inked(row: ByteArray, x: Int) = (row[x / 8].toInt() shr (7 - x % 8)) and 1 == 1

/** Text of the [format] symbol found in the dot rows, padded with paper around them. */
fun scan(rows: List<ByteArray>, width: Int, format: BarcodeFormat): String {
    // A 40-dot margin of paper on every side gives the reader the quiet zone it needs around the
    // symbol.
    val pad = 40
    val w = width + 2 * pad
    // -1 is opaque white. Ink is written as 0, whose RGB part is black, and that is all the
    // luminance source reads.
    val pixels = IntArray(w * (rows.size + 2 * pad)) { -1 }
    rows.forEachIndexed { y, row -> for (x in 0 until width) if (inked(row, x)) pixels[(y + pad) * w + x + pad] = 0 }
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, rows.size + 2 * pad, pixels)))
    // Limiting the search to one format lets a receipt holding both a QR code and a barcode be
    // scanned once for each. decode throws when no symbol is found, which fails the test.
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(format), DecodeHintType.TRY_HARDER to true)
    return MultiFormatReader().decode(bitmap, hints).text
}

/** The dot rows that a stream's band commands carry, ESC J n standing for n blank rows, and its count of ESC J. */
private fun bandRows(stream: ByteArray, dotWidth: Int): Pair<List<ByteArray>, Int> {
    var feeds = 0
    // 384 dots give 48 bytes per row.
    val bytesPerRow = (dotWidth + 7) / 8
    val rows = mutableListOf<ByteArray>()
    // Little-endian: the bytes 0x80 0x01 read as 384.
    fun u16(at: Int) = (stream[at].toInt() and 0xFF) or ((stream[at + 1].toInt() and 0xFF) shl 8)
    var i = 0
    while (i < stream.size) {
        // Each command is recognised by its first two bytes. Anything other than GS v 0, ESC * and
        // ESC J fails, so the stream between head and tail may hold only these three.
        val command = stream[i].toInt() to stream[i + 1].toInt()
        when (command) {
            0x1D to 0x76 -> {
                // Bytes 4 and 5 of GS v 0 give the row width in bytes, and bytes 6 and 7 the
                // number of rows that follow.
                assertEquals(bytesPerRow, u16(i + 4))
                repeat(u16(i + 6)) { r -> rows += stream.copyOfRange(i + 8 + r * bytesPerRow, i + 8 + (r + 1) * bytesPerRow) }
                i += 8 + bytesPerRow * u16(i + 6)
            }
            0x1B to 0x2A -> {
                // ESC * carries the mode byte at i+2, then a 16-bit dot count, then 3 bytes per
                // column.
                assertEquals(dotWidth, u16(i + 3))
                // Always 24 rows, so a short last band shows up as blank rows after the preview's
                // last row.
                repeat(24) { y ->
                    rows += ByteArray(bytesPerRow).also { row ->
                        for (x in 0 until dotWidth) {
                            // Column x's three bytes hold dots 0 to 23 from the top, with the most
                            // significant bit first; each bit is moved into row y at dot x.
                            val bit = (stream[i + 5 + x * 3 + y / 8].toInt() shr (7 - y % 8)) and 1
                            row[x / 8] = (row[x / 8].toInt() or (bit shl (7 - x % 8))).toByte()
                        }
                    }
                }
                // Each ESC * band must end with LF, which advances the paper by one band.
                assertEquals(0x0A.toByte(), stream[i + 5 + dotWidth * 3])
                i += 6 + dotWidth * 3
            }
            // ESC J n adds n blank rows and is counted, so blank bands can be checked against
            // feeds.
            0x1B to 0x4A -> { feeds++; repeat(stream[i + 2].toInt() and 0xFF) { rows += ByteArray(bytesPerRow) }; i += 3 }
            else -> error("unexpected command $command at $i")
        }
    }
    return rows to feeds
}

class RenderTest {
    @Test
    fun `a receipt becomes printer bytes in both raster modes`() {
        for (mode in RasterMode.entries) {
            val config = RenderConfig(dotWidth = 384, rasterMode = mode, sliceHeight = 100, feedDotsAfterContent = 40)
            val preview = renderer(config).renderPreviewRows(sampleReceipt())
            val stream = renderer(config).render(sampleReceipt()).reduce(ByteArray::plus)
            // In EscAsterisk mode the line spacing is set to 24 after INIT, so the LF ending each
            // band moves exactly one band.
            val head = if (mode == RasterMode.EscAsterisk) EscPos.INIT + EscPos.lineSpacing(24) else EscPos.INIT
            // Every stream ends with the configured feed, here 40 dots, then the configured cut.
            val tail = EscPos.feed(40) + EscPos.cut(config.cutMode)
            assertArrayEquals(head, stream.copyOf(head.size))
            assertArrayEquals(tail, stream.copyOfRange(stream.size - tail.size, stream.size))
            val (rows, feeds) = bandRows(stream.copyOfRange(head.size, stream.size - tail.size), 384)
            // The raster rows match the preview row for row.
            assertEquals(preview.map { it.toList() }, rows.take(preview.size).map { it.toList() })
            // Rows beyond the preview may only be padding from the last band.
            assertTrue(rows.drop(preview.size).all { row -> row.all { it == 0.toByte() } })
            // Each all-blank 24-row band of the preview is sent as one ESC J feed instead of
            // raster data.
            assertEquals(preview.chunked(24).count { band -> band.all { row -> row.all { it == 0.toByte() } } }, feeds)
            // slices of 100 rows are cut at band seams, so the stream is that of a single slice
            val whole = renderer(config.copy(sliceHeight = 10_000)).render(sampleReceipt()).reduce(ByteArray::plus)
            assertArrayEquals(whole, stream)
        }
    }

    @Test
    fun `the preview holds the blocks where they are laid out`() {
        // 100 dots wide with 10-dot margins, so content spans dots 10 to 89.
        val rows = renderer(RenderConfig(dotWidth = 100, marginDots = 10)).renderPreviewRows(
            receipt(TextStyle()) { space(10); rule(thickness = 2); image(RasterImage(20, 4, IntArray(80) { 0xFF000000.toInt() })) },
        )
        // The 2-dot rule takes 6 rows, rows 10 to 15, and the 4-row image follows at rows 16 to
        // 19.
        assertEquals(10 + 6 + 4, rows.size)
        val inkedColumns = rows.map { row -> (0 until 100).filter { inked(row, it) } }
        assertTrue(inkedColumns.take(12).all { it.isEmpty() })
        // The rule's ink, in row 12, spans the full width between the margins.
        assertEquals((10 until 90).toList(), inkedColumns[12])
        // The image is centred between the margins: 10 + (80 - 20) / 2 = 40, so dots 40 to 59.
        assertEquals((40 until 60).toList(), inkedColumns[16])
        // An empty receipt gives no rows at all, with no trailing padding.
        assertEquals(0, renderer(RenderConfig(dotWidth = 100)).renderPreviewRows(receipt(TextStyle()) {}).size)

        fun firstColumnInk(direction: LayoutDirection): IntRange {
            // Two fixed 100-dot columns with text only in the first, so the position of that text
            // shows where the first column sits.
            val line = receipt(TextStyle(), direction) { table(fixed(100), fixed(100)) { row("MMMM", "") } }
            val xs = renderer(RenderConfig(dotWidth = 384)).renderPreviewRows(line).flatMap { row -> (0 until 384).filter { inked(row, it) } }
            return xs.min()..xs.max()
        }
        assertTrue(firstColumnInk(LayoutDirection.Ltr).last < 100)
        // Right to left, the first column takes the rightmost 100 dots, from 284 (384 - 100) on.
        assertTrue(firstColumnInk(LayoutDirection.Rtl).first >= 284)
    }

    @Test
    fun `the preview's QR code and barcode scan`() {
        // A single preview holds both symbols, and the format hint picks each one out.
        val rows = renderer(RenderConfig(dotWidth = 384)).renderPreviewRows(sampleReceipt())
        assertEquals("https://example.com/r/1234", scan(rows, 384, BarcodeFormat.QR_CODE))
        assertEquals("0123456789", scan(rows, 384, BarcodeFormat.CODE_39))
    }

    @Test
    fun `the bundled fonts resolve by id and render`() = runBlocking<Unit> {
        val fonts = NotoFontLookup.create()
        val notoSans = fonts.resolve(NotoFontLookup.NOTO_SANS)
        val ids = NotoFontLookup.CONTENT_FONTS.map { it.id } + NotoFontLookup.NOTO_SANS_SINHALA + NotoFontLookup.NOTO_SANS_TAMIL
        // Each content font and the Sinhala and Tamil ids resolve to a font other than Noto Sans.
        ids.forEach { assertNotSame(notoSans, fonts.resolve(it), it) }
        // Both an unknown id and null fall back to the very same Noto Sans instance.
        assertSame(notoSans, fonts.resolve("no-such-font"))
        assertSame(notoSans, fonts.resolve(null))

        fun rows(family: String) = renderer(RenderConfig(dotWidth = 200), fonts)
            .renderPreviewRows(receipt(TextStyle(fontFamily = family)) { text("Receipt 42") })
        val sans = rows(NotoFontLookup.NOTO_SANS)
        // Text starts at the left, and "Receipt 42" fits without inking dots 150 to 199.
        assertTrue(sans.any { row -> (0 until 100).any { inked(row, it) } })
        assertTrue(sans.none { row -> (150 until 200).any { inked(row, it) } })
        // Different rows for Merriweather show that the family in the style reaches the rendered
        // text.
        assertFalse(sans.map { it.toList() } == rows(NotoFontLookup.MERRIWEATHER).map { it.toList() })
    }

    @Test
    fun `the diagnostic receipt renders for a profile`() = runBlocking<Unit> {
        val profile = PrinterProfile("Shop 80mm", dotWidth = 576, rasterMode = RasterMode.GsV0)
        val rows = renderer(RenderConfig.of(profile), NotoFontLookup.create()).renderPreviewRows(diagnosticReceipt(profile))
        // The diagnostic receipt's QR code carries the profile's name after a fixed prefix.
        assertEquals("ESC/POS diagnostic: Shop 80mm", scan(rows, 576, BarcodeFormat.QR_CODE))
    }

    @Test
    fun `images convert with alpha kept, and transparent pixels print as paper`() {
        val png = BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB).apply {
            // Opaque black, fully transparent, and half-transparent red.
            setRGB(0, 0, 0xFF000000.toInt()); setRGB(1, 0, 0x00000000); setRGB(2, 0, 0x80FF0000.toInt())
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(png, "png", it) }.toByteArray()
        val image = decodeToRasterImage(bytes)
        // Decoding keeps every ARGB value as written, alpha included.
        assertEquals(listOf(0xFF000000.toInt(), 0, 0x80FF0000.toInt()), image.argb.toList())
        // A round trip through ImageBitmap leaves the pixels unchanged.
        assertEquals(image.argb.toList(), image.toImageBitmap().toRasterImage().argb.toList())

        // An 8-dot line with a two-pixel image at the start: a transparent pixel, then an opaque
        // black one.
        val rows = renderer(RenderConfig(dotWidth = 8)).renderPreviewRows(
            receipt(TextStyle()) { image(RasterImage(2, 1, intArrayOf(0x00000000, 0xFF000000.toInt())), align = dev.escpos.core.TextAlign.Start) },
        )
        // Only dot 1 is inked (0x40). The transparent pixel prints as paper even though its value
        // 0 is inked by threshold alone.
        assertEquals(listOf<Byte>(0x40), rows.single().toList())
    }
}
