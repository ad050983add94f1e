package dev.escpos.render.barcode

/**
 * Pure function: data string → bar pattern.
 *
 * Encodes digits only (0-9). Start/stop are represented by the `*`
 * character per the Code 39 spec. Each character is rendered as 9
 * elements (5 bars + 4 spaces, alternating) where 3 of the 9
 * elements are wide (ratio 3:1).
 *
 * Inter-character gap of one narrow module is inserted between
 * adjacent encoded characters. No checksum is appended.
 */
object Code39Encoder {
    /**
     * Widths are in narrow-module units, so a wide element spans three narrow ones.
     */
    private const val NARROW = 1
    private const val WIDE = 3

    // Pattern of each character: 9 characters of 'N' (narrow) or 'W'
    // (wide), mapping to the classic nine-bit Code 39 element widths.
    // Bar/space alternation is implied by element index (even index
    // = bar, odd index = space).
    private val TABLE: Map<Char, String> = mapOf(
        '0' to "NNNWWNWNN",
        '1' to "WNNWNNNNW",
        '2' to "NNWWNNNNW",
        '3' to "WNWWNNNNN",
        '4' to "NNNWWNNNW",
        '5' to "WNNWWNNNN",
        '6' to "NNWWWNNNN",
        '7' to "NNNWNNWNW",
        '8' to "WNNWNNWNN",
        '9' to "NNWWNNWNN",
        '*' to "NWNNWNWNN",
    )

    /**
     * Runs on first access to the object, so a malformed table entry fails at the first encode
     * rather than printing an unreadable symbol.
     */
    init {
        TABLE.forEach { (c, v) ->
            require(v.length == 9) {
                "Code 39 pattern for '$c' must have 9 elements"
            }
            require(v.count { it == 'W' } == 3) {
                "Code 39 pattern for '$c' must have exactly 3 wide elements"
            }
        }
    }

    /** Encode [data] (digits 0-9) as a Code 39 bar sequence. */
    fun encode(data: String): List<Int> {
        require(data.isNotEmpty()) { "Code 39 payload must not be empty" }
        // Only digits and '*' have table entries; this check keeps getValue below from throwing on
        // other characters, and stops '*' in the payload from being read as a stop marker.
        require(data.all { it in '0'..'9' }) {
            "This Code 39 encoder only supports digits 0-9, got \"$data\""
        }

        // Wrap with '*' start and stop markers
        val full = "*$data*"
        val widths = mutableListOf<Int>()

        // Output alternates bar, space, bar...: each 9-element pattern starts and ends on a bar,
        // so the single gap keeps the alternation. Example: "7" gives 3 patterns plus 2 gaps = 29
        // widths.
        for ((i, ch) in full.withIndex()) {
            // Inter-character gap (one narrow space)
            if (i > 0) widths += NARROW
            val pattern = TABLE.getValue(ch)
            pattern.forEach { c ->
                widths += if (c == 'W') WIDE else NARROW
            }
        }

        return widths
    }
}
