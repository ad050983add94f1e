/*
 * Pins the core's exact rules without a printer. It checks the bytes of single commands and how
 * out-of-range arguments are clamped, and how the offline and paper status bytes decode. It also
 * covers how table column widths are shared out among fixed, content and flex columns, and how dot
 * rows are split into 24-row bands for both raster modes. The last test covers thresholding of
 * ARGB pixels and the checkerboard test image.
 */
package dev.escpos.core

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreRulesTest {
    /**
     * Takes ints so values above 127 can be written plainly; 255 becomes the byte -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `command bytes and their clamps`() {
        assertArrayEquals(bytes(0x1D, 0x56, 0x01), EscPos.cut(CutMode.Partial))
        // Asking for a feed switches the mode byte from 0x01 to 0x42 and adds the feed, and 300
        // dots is clamped to the one-byte maximum of 255.
        assertArrayEquals(bytes(0x1D, 0x56, 0x42, 255), EscPos.cut(CutMode.Partial, feedDots = 300))
        assertArrayEquals(bytes(0x1D, 0x56, 0x00), EscPos.cut(CutMode.Full))
        // A full cut with a feed uses 0x41, and 30 is in range so it stays 30.
        assertArrayEquals(bytes(0x1D, 0x56, 0x41, 30), EscPos.cut(CutMode.Full, feedDots = 30))
        // A negative feed clamps to 0 rather than failing.
        assertArrayEquals(bytes(0x1B, 0x4A, 0), EscPos.feed(-5))
        // Every argument is out of range here: pin 7 comes out as 1, onUnits -1 as 0 and offUnits
        // 999 as 255.
        assertArrayEquals(bytes(0x1B, 0x70, 1, 0, 255), EscPos.drawer(pin = 7, onUnits = -1, offUnits = 999))
        // An out-of-range status kind of 9 comes out as 2.
        assertArrayEquals(bytes(0x1D, 0x72, 2), EscPos.transmitStatus(9))
    }

    @Test
    fun `status bytes decode`() {
        // 0x12 in both bytes decodes as all-clear. Each line below changes one byte and sets one
        // flag: 0x16 in the offline byte sets coverOpen, 0x1E in the paper byte sets paperNearEnd,
        // and 0x72 in the paper byte sets paperOut.
        assertEquals(PrinterStatus(false, false, false), PrinterStatus.fromOfflineAndPaperBytes(0x12, 0x12))
        assertEquals(PrinterStatus(true, false, false), PrinterStatus.fromOfflineAndPaperBytes(0x16, 0x12))
        assertEquals(PrinterStatus(false, true, false), PrinterStatus.fromOfflineAndPaperBytes(0x12, 0x1E))
        assertEquals(PrinterStatus(false, false, true), PrinterStatus.fromOfflineAndPaperBytes(0x12, 0x72))
    }

    @Test
    fun `column widths`() {
        // Text is measured at 10 dots per character, so the widest cell of column 1, "bbbbb",
        // gives that content column 50 dots.
        val rows = listOf(listOf(Cell("a"), Cell("bbb"), Cell("c"), Cell("d")), listOf(Cell("a"), Cell("bbbbb"), Cell("c"), Cell("d")))
        // The 1:3 split of the 270 leftover dots gives the first flex column 67, which is 270/4
        // rounded down, and the last flex column takes the remaining 203.
        val cols = listOf(fixed(50), content(), flex(1f), flex(3f))
        // 400 - 3 gaps of 10 - 50 fixed - 50 content leaves 270, shared 1:3
        assertArrayEquals(intArrayOf(50, 50, 67, 203), resolveColumnWidths(cols, rows, 400, 10, TextStyle()) { text, _ -> text.length * 10 })
        // a flex share under the minimum is raised to it, and the last flex column absorbs the rest
        val narrow = resolveColumnWidths(listOf(flex(1f), flex(9f)), emptyList(), 100, 0, TextStyle()) { _, _ -> 0 }
        assertArrayEquals(intArrayOf(MIN_COLUMN_DOTS, 100 - MIN_COLUMN_DOTS), narrow)
        // Weights of zero do not fail: the first flex column still gets the minimum and the last
        // one takes the rest.
        val zeroWeights = resolveColumnWidths(listOf(flex(0f), flex(0f)), emptyList(), 100, 0, TextStyle()) { _, _ -> 0 }
        assertArrayEquals(intArrayOf(MIN_COLUMN_DOTS, 100 - MIN_COLUMN_DOTS), zeroWeights)
        // A row with one cell against four columns is refused, so each row must have one cell per
        // column.
        assertThrows<IllegalArgumentException> {
            resolveColumnWidths(cols, listOf(listOf(Cell("a"))), 400, 10, TextStyle()) { _, _ -> 0 }
        }
    }

    @Test
    fun `bands split the rows`() {
        // 50 rows of one byte (8 dots): rows 0 to 23 blank, rows 24 to 49 with only the leftmost
        // dot inked.
        val rows = List(50) { y -> bytes(if (y < 24) 0 else 0x80) }
        // With 24-row bands, band 0 is all blank and becomes just ESC J 24. Band 1 is GS v 0 with
        // 1 byte per row and 24 rows. Band 2 holds the last 2 rows, since 50 - 48 = 2.
        val gsV0 = bands(rows, 8, 24, RasterMode.GsV0).toList()
        assertArrayEquals(EscPos.feed(24), gsV0[0])
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 24, 0) + ByteArray(24) { 0x80.toByte() }, gsV0[1])
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, 0x80, 0x80), gsV0[2])
        val escAsterisk = bands(rows, 8, 24, RasterMode.EscAsterisk).toList()
        // In ESC * 33, each of the 8 columns carries 3 bytes of 24 vertical dots. Rows 48 and 49
        // ink the top two bits of column 0, giving 0xC0. The short band is padded with blank dots
        // and ends with LF.
        assertArrayEquals(bytes(0x1B, 0x2A, 33, 8, 0, 0xC0, 0, 0) + ByteArray(21) + bytes(0x0A), escAsterisk[2])
        // ESC * 33 columns are 24 dots tall, so a band height of 25 is refused in that mode. GsV0
        // accepts it and splits the 50 rows into two bands.
        assertThrows<IllegalArgumentException> { bands(rows, 8, 25, RasterMode.EscAsterisk).toList() }
        assertEquals(2, bands(rows, 8, 25, RasterMode.GsV0).count())
    }

    @Test
    fun `threshold and checkerboard`() {
        // Nine pixels in one row give two bytes, with the ninth dot at the top of the second byte
        // (0x80). Grey 0x7F inks and 0x80 does not. The value 0, which is transparent black, is
        // inked, since this threshold goes by colour alone.
        val rows = threshold(intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFF7F7F7F.toInt(), 0xFF808080.toInt(), 0, 0, 0, 0, 0), 9, 1)
        assertEquals(listOf(bytes(0xAF, 0x80).toList()), rows.map { it.toList() })
        // Two by two modules of 2 dots give a 4 by 4 image whose top-left module is black.
        val board = checkerboardImage(columns = 2, rows = 2, moduleDots = 2)
        val black = 0xFF000000.toInt()
        val white = -1
        assertEquals(
            listOf(black, black, white, white, black, black, white, white, white, white, black, black, white, white, black, black),
            board.argb.toList(),
        )
        // Zero columns is refused rather than giving an empty image.
        assertThrows<IllegalArgumentException> { checkerboardImage(columns = 0, rows = 1, moduleDots = 1) }
    }
}
