package dev.escpos.render.qr

/**
 * Builds a ready-to-raster [QrMatrix] for a placed bit stream at a fixed version
 * (1–4) and [Ecc] level: structure (finder + timing + alignment + format-info
 * reservation + data placement + mask 0-7 selection + BCH(15,5) format word).
 * The format word carries the **actual** chosen mask pattern; this is the sole
 * owner of the reserved format regions.
 */
internal class QrMatrixBuilder(private val version: Int) {

    /**
     * Side length from the version, e.g. version 1 gives 21 and version 4 gives 33.
     */
    private val size: Int = matrixSize(version)
    private val dark: Array<BooleanArray> = Array(size) { BooleanArray(size) }
    /**
     * Marks modules owned by patterns or format info; data placement and masking skip every module
     * set here.
     */
    private val isFunction: Array<BooleanArray> = Array(size) { BooleanArray(size) }

    /**
     * Reuses this instance's matrices, so each builder is meant for one build call; a second call
     * starts from the previous grid.
     */
    fun build(bits: BitBuffer, ecc: Ecc): QrMatrix {
        drawFinderPattern(row = 0, col = 0)
        drawFinderPattern(row = 0, col = size - 7)
        drawFinderPattern(row = size - 7, col = 0)
        drawTimingPatterns()
        // The alignment pattern is drawn after timing so its centre overwrites the timing row or
        // column where they meet.
        drawAlignmentPattern()
        // The format areas must be reserved before placeData, or data bits would land where the
        // format word is later written.
        reserveFormatInfoArea()
        placeData(bits) // also sets every non-function module as a data candidate
        // Mask selection must be data+function placed BEFORE scoring
        val maskIndex = chooseMask()
        applyMask(maskIndex)
        // The format word is drawn after masking so it is never XORed by the mask and carries the
        // mask actually applied.
        drawFormatInfo(ecc, maskIndex)

        // Row-major flattening: module (r, c) lands at index r * size + c.
        val flat = BooleanArray(size * size) { i -> dark[i / size][i % size] }
        return QrMatrix(size, flat)
    }

    // --- Function patterns --------------------------------------------------

    private fun drawFinderPattern(row: Int, col: Int) {
        // Covers a 9x9 box so the one-module light separator around the 7x7 finder is marked as
        // function too; cells off the grid are clipped.
        for (dr in -1..7) {
            for (dc in -1..7) {
                val r = row + dr
                val c = col + dc
                if (r !in 0 until size || c !in 0 until size) continue
                isFunction[r][c] = true
                val inside = (dr in 0..6) && (dc in 0..6)
                // separator ring → light (false)
                dark[r][c] = inside && (dr == 0 || dr == 6 || dc == 0 || dc == 6 ||
                    (dr in 2..4 && dc in 2..4))
            }
        }
    }

    private fun drawTimingPatterns() {
        // Stops 8 modules short of each end so the finder and separator modules are left as they
        // are.
        for (i in 8 until size - 8) {
            val isDark = i % 2 == 0
            // The guard keeps timing from overwriting modules an earlier pattern already claimed.
            if (!isFunction[6][i]) {
                isFunction[6][i] = true
                dark[6][i] = isDark
            }
            if (!isFunction[i][6]) {
                isFunction[i][6] = true
                dark[i][6] = isDark
            }
        }
    }

    private fun drawAlignmentPattern() {
        // Version 1 has no entry, so nothing is drawn there.
        val center = ALIGNMENT_CENTER[version] ?: return
        for (dr in -2..2) {
            for (dc in -2..2) {
                val r = center + dr
                val c = center + dc
                isFunction[r][c] = true
                dark[r][c] = dr == -2 || dr == 2 || dc == -2 || dc == 2 || (dr == 0 && dc == 0)
            }
        }
    }

    private fun reserveFormatInfoArea() {
        for (i in 0..8) {
            isFunction[8][i] = true
            isFunction[i][8] = true
        }
        for (i in 0 until 7) isFunction[size - 1 - i][8] = true
        // Row 8, below the top-right finder: the last 8 columns.
        for (i in 7 until 15) isFunction[8][size - 15 + i] = true
        // This module is reserved here and always set dark when the format info is drawn.
        isFunction[size - 8][8] = true
        // All format-info modules are function modules; exclude them from data placement checks via isFunction.
    }

    // --- Data placement ----------------------------------------------------

    private fun placeData(bits: BitBuffer) {
        var bitIndex = 0
        var col = size - 1
        var upward = true
        // Walks two-column strips from the right edge, alternating direction; column 6 is skipped
        // because it holds the vertical timing line.
        while (col >= 1) {
            if (col == 6) col--
            val rows = if (upward) (size - 1 downTo 0) else (0 until size)
            for (row in rows) {
                for (dc in intArrayOf(col, col - 1)) {
                    // A function module never consumes a bit; a data module takes the
                    // next bit in order — zero-padding only if the stream is exhausted
                    // (QR pads its tail with zeros to fill the matrix).
                    if (!isFunction[row][dc]) {
                        // Bits beyond the stream's end place light modules, which fills the
                        // remainder bits.
                        dark[row][dc] = bitIndex < bits.size && bits[bitIndex]
                        bitIndex++
                    }
                }
            }
            upward = !upward
            col -= 2
        }
    }

    // --- Masking -----------------------------------------------------------

    private fun applyMask(index: Int) {
        val fn = MASK_FUNCTIONS[index]
        for (r in 0 until size) {
            for (c in 0 until size) {
                if (isFunction[r][c]) continue
                if (fn(r, c)) dark[r][c] = !dark[r][c]
            }
        }
    }

    /**
     * Ties keep the lowest index because only a strictly smaller penalty replaces the best.
     */
    private fun chooseMask(): Int {
        var bestIndex = 0
        var bestPenalty = Int.MAX_VALUE
        for (i in 0 until 8) {
            applyMask(i)
            val penalty = penalty()
            // Applying the same mask again restores the unmasked data, so every candidate is
            // scored from the same starting grid.
            applyMask(i) // undo (XOR application is its own inverse)
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                bestIndex = i
            }
        }
        return bestIndex
    }

    private fun penalty(): Int {
        var score = 0

        // Rule 1: runs of 5+ same-color modules in rows and columns
        for (r in 0 until size) score += runPenalty { c -> dark[r][c] }
        for (c in 0 until size) score += runPenalty { r -> dark[r][c] }

        // Rule 2: 2x2 blocks of same color
        for (r in 0 until size - 1) {
            for (c in 0 until size - 1) {
                val v = dark[r][c]
                if (dark[r][c + 1] == v && dark[r + 1][c] == v && dark[r + 1][c + 1] == v) {
                    score += 3
                }
            }
        }

        // Rule 3: finder-like pattern (1:1:3:1:1 with 4 light modules on either side) in rows and columns
        for (r in 0 until size) score += finderLikePenalty { c -> dark[r][c] }
        for (c in 0 until size) score += finderLikePenalty { r -> dark[r][c] }

        // Rule 4: dark-module proportion deviation from 50%
        var darkCount = 0
        for (r in 0 until size) for (c in 0 until size) if (dark[r][c]) darkCount++
        val percent = darkCount * 100 / (size * size)
        val deviation = if (percent >= 50) percent - 50 else 50 - percent
        score += (deviation / 5) * 10

        return score
    }

    private fun runPenalty(get: (Int) -> Boolean): Int {
        var score = 0
        var runLength = 1
        for (i in 1 until size) {
            if (get(i) == get(i - 1)) {
                runLength++
            } else {
                // A run of 5 scores 3, and each extra module adds 1, e.g. a run of 7 scores 5.
                if (runLength >= 5) score += 3 + (runLength - 5)
                runLength = 1
            }
        }
        if (runLength >= 5) score += 3 + (runLength - 5)
        return score
    }

    private fun finderLikePenalty(get: (Int) -> Boolean): Int {
        // The extra light cells let a pattern touching the edge still match with its four light
        // modules outside the grid.
        val padded = BooleanArray(size + 8) // 4 light modules on each side
        for (i in 0 until size) padded[i + 4] = get(i)
        var score = 0
        // Every 11-wide window is tested against both orientations; each match adds 40.
        for (i in 0..padded.size - 11) {
            val window = padded.copyOfRange(i, i + 11)
            if (window.contentEquals(FINDER_LIKE_A) || window.contentEquals(FINDER_LIKE_B)) {
                score += 40
            }
        }
        return score
    }

    // --- Format info (BCH(15,5)) ------------------------------------------

    private fun drawFormatInfo(ecc: Ecc, maskIndex: Int) {
        // Five data bits: the two level bits in the top positions, then the 3-bit mask index.
        val data = (ecc.formatBits shl 3) or maskIndex // 5 data bits
        val bits15 = encodeFormatBits(data)

        // Copy 1 — around the top-left finder
        for (i in 0 until 6) dark[8][i] = bit(bits15, i)
        dark[8][7] = bit(bits15, 6)
        dark[8][8] = bit(bits15, 7)
        dark[7][8] = bit(bits15, 8)
        // Word bits 9 to 14 (counted from the most significant) run up column 8 from row 5 to
        // row 0; row 6 is skipped because it holds timing.
        for (i in 9 until 15) dark[14 - i][8] = bit(bits15, i)

        // Copy 2 — split between bottom-left and top-right finders
        for (i in 0 until 7) dark[size - 1 - i][8] = bit(bits15, i)
        for (i in 7 until 15) dark[8][size - 15 + i] = bit(bits15, i)
        dark[size - 8][8] = true // the lone always-dark module
    }

    /** BCH(15,5) with generator 0x537 over the 5 data bits, XORed with FORMAT_MASK 0x5412. */
    private fun encodeFormatBits(data5: Int): Int {
        // Shifting by 10 makes room for the 10 check bits; each loop step cancels the highest set
        // bit from 14 down to 10, leaving a remainder below 2^10.
        var remainder = data5 shl 10
        for (i in 14 downTo 10) {
            if (((remainder shr i) and 1) == 1) {
                remainder = remainder xor (FORMAT_GENERATOR shl (i - 10))
            }
        }
        // Data in the top 5 bits, the remainder in the low 10, then XORed with FORMAT_MASK.
        return ((data5 shl 10) or remainder) xor FORMAT_MASK
    }

    /** Bit [index] of the 15-bit format word, counted from its most significant bit. */
    private fun bit(bits: Int, index: Int): Boolean = ((bits shr (14 - index)) and 1) == 1

    private companion object {
        // BCH(15,5) generator polynomial x^10+x^8+x^5+x^4+x^2+x+1 (0x537) and the fixed XOR mask (0x5412).
        const val FORMAT_GENERATOR = 0x537
        const val FORMAT_MASK = 0x5412

        val MASK_FUNCTIONS: List<(Int, Int) -> Boolean> = listOf(
            { r, c -> (r + c) % 2 == 0 },
            { r, _ -> r % 2 == 0 },
            { _, c -> c % 3 == 0 },
            { r, c -> (r + c) % 3 == 0 },
            { r, c -> ((r / 2) + (c / 3)) % 2 == 0 },
            { r, c -> ((r * c) % 2) + ((r * c) % 3) == 0 },
            { r, c -> (((r * c) % 2) + ((r * c) % 3)) % 2 == 0 },
            { r, c -> (((r + c) % 2) + ((r * c) % 3)) % 2 == 0 }
        )

        val FINDER_LIKE_A = booleanArrayOf(
            true, false, true, true, true, false, true, false, false, false, false
        )
        val FINDER_LIKE_B = booleanArrayOf(
            false, false, false, false, true, false, true, true, true, false, true
        )
    }
}
