package dev.escpos.render.qr

/**
 * Encodes a string as a QR Code module matrix (ISO/IEC 18004).
 *
 * Only supports versions 1-4 at byte mode, auto-selecting the smallest
 * version that fits [data] at the requested [ecc] level. UTF-8 multibyte
 * sequences are supported as long as they fit; payloads that don't fit
 * version 4 at the requested level throw [IllegalArgumentException].
 */
internal object QrEncoder {
    /**
     * Encode [data] as bytes (its UTF-8 representation) into a QR
     * Matrix at the smallest version that fits. Throws
     * IllegalArgumentException when [data] exceeds version-4
     * capacity at [ecc].
     */
    fun encode(data: String, ecc: Ecc = Ecc.M): QrMatrix {
        val bytes = data.encodeToByteArray() // UTF-8
        val level = ecc.toInternal()
        // Scans versions in ascending order, so the first that fits is the smallest; a version
        // missing from the table for this level is skipped.
        val version = (1..4).firstNotNullOfOrNull { v ->
            val versionEcc = VERSION_TABLE[v to level]
            versionEcc?.takeIf { fits(bytes.size, versionEcc.totalDataCodewords) }
        } ?: run {
            // The 2 header bytes cover the 4-bit mode and 8-bit count plus rounding up, so this
            // figure matches the limit fits() enforces.
            val maxBytes = VERSION_TABLE.getValue(4 to level).totalDataCodewords - HEADER_BYTES
            throw IllegalArgumentException(
                "QrEncoder supports QR versions 1-4 only (see its KDoc): " +
                "${bytes.size} bytes at $ecc doesn't fit; " +
                "the largest supported payload at $ecc is $maxBytes bytes"
            )
        }

        val dataCw = buildDataCodewords(bytes, version)
        val allCw = interleave(dataCw, version)
        val bits = BitBuffer().apply {
            allCw.forEach { appendBits(it.toInt() and 0xFF, 8) } // toInt() sign-extends; mask to treat the byte as unsigned
            // Remainder bits fill the matrix modules left after the last full codeword; they carry
            // no data.
            appendBits(0, REMAINDER_BITS.getValue(version.version)) // remainder bits
        }
        return QrMatrixBuilder(version.version).build(bits, level)
    }

    /** Public → internal Ecc; same enum shape, just decoupled at the boundary. */
    private fun Ecc.toInternal(): dev.escpos.render.qr.Ecc = when (this) {
        Ecc.L -> dev.escpos.render.qr.Ecc.L
        Ecc.M -> dev.escpos.render.qr.Ecc.M
        Ecc.Q -> dev.escpos.render.qr.Ecc.Q
        Ecc.H -> dev.escpos.render.qr.Ecc.H
    }

    private const val HEADER_BYTES = 2
    private fun fits(byteLen: Int, dataCodewords: Int): Boolean {
        // 4 mode bits + 8 count bits + 8*len ≤ capacity bits
        val headerBits = 4 + 8
        // Example: 10 data codewords give 80 bits, so at most 8 bytes fit (12 + 64 = 76 ≤ 80,
        // while 9 bytes need 84).
        return headerBits + byteLen * 8 <= dataCodewords * 8
    }

    private fun buildDataCodewords(bytes: ByteArray, version: VersionEcc): ByteArray {
        val bits = BitBuffer().apply {
            appendBits(0b0100, 4)             // byte-mode indicator
            // An 8-bit count caps payloads at 255 bytes; v1-4 capacity stays below that, so the
            // count cannot overflow.
            appendBits(bytes.size, 8)         // character count (8 bits for v1-9)
            bytes.forEach { appendBits(it.toInt() and 0xFF, 8) }
        }

        // Terminator (up to 4 zeros)
        val capacityBits = version.totalDataCodewords * 8
        // Terminator is shortened when fewer than 4 bits remain, so the stream never exceeds
        // capacity.
        bits.appendBits(0, minOf(4, capacityBits - bits.size))

        // Pad to byte boundary
        while (bits.size % 8 != 0) bits.appendBits(0, 1)

        // Fill remaining codewords with alternating 0xEC / 0x11 (ISO/IEC 18004 spec)
        val padBytes = intArrayOf(0xEC, 0x11)
        var padIdx = 0
        while (bits.size < capacityBits) {
            // Pad bytes alternate starting with 0xEC, so one pad byte is always 0xEC.
            bits.appendBits(padBytes[padIdx % 2], 8)
            padIdx++
        }

        return bits.toByteArray()
    }

    private fun interleave(dataCodewords: ByteArray, v: VersionEcc): ByteArray {
        // Split data into blocks
        val blocks = mutableListOf<ByteArray>()
        var offset = 0
        repeat(v.group1Blocks) {
            // Group 1 blocks come first and group 2 blocks follow, matching the version table's
            // block order.
            blocks += dataCodewords.copyOfRange(offset, offset + v.group1DataCodewords)
            offset += v.group1DataCodewords
        }
        repeat(v.group2Blocks) {
            blocks += dataCodewords.copyOfRange(offset, offset + v.group2DataCodewords)
            offset += v.group2DataCodewords
        }

        val generator = ReedSolomon.generatorPolynomial(v.eccCodewordsPerBlock)
        val eccBlocks = blocks.map { data -> ReedSolomon.eccCodewords(data, generator) }

        // Interleave data
        val out = mutableListOf<Byte>()
        val maxDataLen = blocks.maxOf { it.size }
        // Group 2 blocks may be one codeword longer; the size check lets shorter blocks drop out
        // of the final rounds.
        for (i in 0 until maxDataLen) {
            for (b in blocks) if (i < b.size) out += b[i]
        }
        // Interleave ECC
        for (i in 0 until v.eccCodewordsPerBlock) {
            for (e in eccBlocks) out += e[i]
        }
        return out.toByteArray()
    }

    /** Public-facing error-correction level. */
    enum class Ecc { L, M, Q, H }
}
