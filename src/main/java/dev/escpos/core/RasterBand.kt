/*
 * Cuts packed one-bit dot rows into horizontal strips and lazily turns each strip into ESC/POS
 * bytes. bands steps through the rows by bandHeight; an all-zero strip becomes EscPos.feed with
 * its row count, and any other strip goes to gsV0Band or escAsteriskBand according to rasterMode.
 * Both encoders require each row to hold exactly (dotWidth + 7) / 8 bytes, most significant bit
 * leftmost. The checks in bands run only once the sequence is first iterated.
 */
package dev.escpos.core

internal const val ESC_ASTERISK_BAND_ROWS = 24

private const val GS_V0_HEADER_SIZE = 8
private const val ESC_ASTERISK_HEADER_SIZE = 5
private const val ESC_ASTERISK_ROWS_PER_BYTE = 8
private const val ESC_ASTERISK_BYTES_PER_COLUMN = 3

internal fun bands(
    rows: List<ByteArray>,
    dotWidth: Int,
    bandHeight: Int,
    rasterMode: RasterMode,
): Sequence<ByteArray> {
    return sequence {
        require(bandHeight > 0) { "bandHeight must be positive, was $bandHeight" }
        // GsV0 accepts any positive height, but EscAsterisk strips are capped at 24 rows.
        require(rasterMode == RasterMode.GsV0 || bandHeight <= ESC_ASTERISK_BAND_ROWS) {
            "ESC * mode 33 sends $ESC_ASTERISK_BAND_ROWS dot-rows per strip; " +
                "bandHeight $bandHeight would exceed that"
        }
        var top = 0
        while (top < rows.size) {
            // The final strip may be shorter: with 50 rows and bandHeight 24, the strips hold 24,
            // 24 and 2 rows.
            val band = rows.subList(top, (top + bandHeight).coerceAtMost(rows.size))
            yield(
                if (band.isBlank()) {
                    EscPos.feed(band.size)
                } else when (rasterMode) {
                    RasterMode.GsV0 -> gsV0Band(band, dotWidth)
                    RasterMode.EscAsterisk -> escAsteriskBand(band, dotWidth)
                },
            )
            top += bandHeight
        }
    }
}

private fun List<ByteArray>.isBlank(): Boolean = all { row -> row.all { it == 0.toByte() } }

/** GS v 0 strip: one command carrying a run of complete rows. */
internal fun gsV0Band(band: List<ByteArray>, dotWidth: Int): ByteArray {
    // Rounds up to whole bytes: a dotWidth of 384 gives 48 and 385 gives 49.
    val bytesPerRow = (dotWidth + 7) / 8
    for (row in band) {
        require(row.size == bytesPerRow) {
            "row has ${row.size} bytes but dotWidth $dotWidth needs $bytesPerRow"
        }
    }
    val out = ByteArray(GS_V0_HEADER_SIZE + bytesPerRow * band.size)
    out[0] = 0x1D
    out[1] = 0x76
    out[2] = 0x30
    out[3] = 0
    // Width in bytes and the row count are each written as 16-bit little-endian values.
    out[4] = (bytesPerRow and 0xFF).toByte()
    out[5] = ((bytesPerRow shr 8) and 0xFF).toByte()
    out[6] = (band.size and 0xFF).toByte()
    out[7] = ((band.size shr 8) and 0xFF).toByte()
    band.forEachIndexed { i, row -> row.copyInto(out, GS_V0_HEADER_SIZE + i * bytesPerRow) }
    return out
}

/**
 * ESC * mode 33 strip: up to 24 dot-rows in vertical column-banks of 3 bytes, followed by the LF
 * that prints it.
 */
internal fun escAsteriskBand(band: List<ByteArray>, dotWidth: Int): ByteArray {
    require(band.size <= ESC_ASTERISK_BAND_ROWS) {
        "ESC * mode 33 sends at most $ESC_ASTERISK_BAND_ROWS dot-rows per strip, got ${band.size}"
    }
    val bytesPerRow = (dotWidth + 7) / 8
    for (row in band) {
        require(row.size == bytesPerRow) {
            "row has ${row.size} bytes but dotWidth $dotWidth needs $bytesPerRow"
        }
    }
    // 5 header bytes, 3 per column, plus the trailing LF: a dotWidth of 384 gives 1158 bytes.
    val out = ByteArray(ESC_ASTERISK_HEADER_SIZE + dotWidth * ESC_ASTERISK_BYTES_PER_COLUMN + 1)
    out[0] = 0x1B
    out[1] = 0x2A
    out[2] = 33
    // The dot count is little-endian, so 384 is written as 0x80, 0x01.
    out[3] = (dotWidth and 0xFF).toByte()
    out[4] = ((dotWidth shr 8) and 0xFF).toByte()
    for (x in 0 until dotWidth) {
        // column-strips are MSB-first, so column x carries the same bit the raster bytes hold.
        for (byteIndex in 0 until ESC_ASTERISK_BYTES_PER_COLUMN) {
            var value = 0
            for (bit in 0 until ESC_ASTERISK_ROWS_PER_BYTE) {
                // Bits for y past band.size stay zero, so a short strip is blank at its bottom.
                val y = byteIndex * ESC_ASTERISK_ROWS_PER_BYTE + bit
                if (y < band.size) {
                    // For x = 10 this reads byte 1 of the row at bit 5.
                    val set = (band[y][x / 8].toInt() shr (7 - x % 8)) and 1
                    if (set == 1) value = value or (0x80 shr bit)
                }
            }
            out[ESC_ASTERISK_HEADER_SIZE + x * ESC_ASTERISK_BYTES_PER_COLUMN + byteIndex] =
                value.toByte()
        }
    }
    out[out.size - 1] = 0x0A // prints the strip and advances a line
    return out
}
