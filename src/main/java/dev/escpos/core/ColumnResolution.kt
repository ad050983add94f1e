package dev.escpos.core

/** A Flex oszlopok legkisebb szélessége pontokban. */
internal const val MIN_COLUMN_DOTS = 24

/**
 * Feloldja az oszlopszélességeket **minden sor alapján** együtt.
 *
 * - [ColWidth.Fixed] → pontosan a megadott pontszám.
 * - [ColWidth.Content] → a cellák mért szélességének maximuma (sorok nélkül 0).
 * - [ColWidth.Flex] → [contentWidth] − gap*(N-1) − fixed − content maradéka a súlyarány szerint,
 *   de legalább [minColumnDots].
 *
 * @param cols Az oszlopok definíciói.
 * @param rows A sorok cellái, oszloponként egy.
 * @param contentWidth A sor teljes szélessége pontokban.
 * @param gap Oszlopok közötti térköz.
 * @param defaultStyle A sor alap stílusa, amikor a Cell.style és a Col.style is null.
 * @param minColumnDots A Flex oszlopok legkisebb szélessége.
 * @param measure szélességmérés: (text, style) -> pont
 * @return oszlopszélességek tömbje a cols sorrendje szerint.
 */
internal fun resolveColumnWidths(
    cols: List<Col>,
    rows: List<List<Cell>>,
    contentWidth: Int,
    gap: Int,
    defaultStyle: TextStyle,
    minColumnDots: Int = MIN_COLUMN_DOTS,
    measure: (String, TextStyle) -> Int,
): IntArray {
    // A line or table with no columns throws IllegalArgumentException.
    require(cols.isNotEmpty()) { "A line/table must have at least one column" }
    for (row in rows) {
        // Every row needs exactly one cell per column, or this throws.
        require(row.size == cols.size) { "Row has ${row.size} cells but there are ${cols.size} columns" }
    }
    val widths = IntArray(cols.size)
    // Gaps sit only between columns, so the space starts at width minus gap*(N-1); for example,
    // 384 dots, 3 columns and gap 8 leave 368.
    var remaining = contentWidth - gap * (cols.size - 1)
    for ((i, col) in cols.withIndex()) {
        when (val w = col.width) {
            is ColWidth.Fixed -> {
                widths[i] = w.dots
                remaining -= w.dots
            }
            ColWidth.Content -> {
                // A Content column with no rows resolves to 0 dots.
                val natural = rows.maxOfOrNull { row ->
                    val cell = row[i]
                    // The cell's own style wins, then the column's, then the row default.
                    val style = cell.style ?: col.style ?: defaultStyle
                    measure(cell.text, style)
                } ?: 0
                widths[i] = natural
                remaining -= natural
            }
            is ColWidth.Flex -> Unit // fill out thereafter
        }
    }
    // Flex columns are kept in column order, so the last Flex column is the one that absorbs the
    // remainder.
    val flexIndices = cols.indices.filter { cols[it].width is ColWidth.Flex }
    if (flexIndices.isNotEmpty()) {
        val totalWeight = flexIndices.sumOf { (cols[it].width as ColWidth.Flex).weight.toDouble() }
        var handedOut = 0
        for (i in flexIndices) {
            val weight = (cols[i].width as ColWidth.Flex).weight
            // If all Flex weights total zero, each Flex column falls back to the minimum. With
            // remaining 300 and weights 1 and 2, the shares are 100 and 200.
            val share = if (totalWeight > 0.0) (remaining * (weight / totalWeight)).toInt() else minColumnDots
            // The minimum can hand out more than remaining. The last Flex column then absorbs the
            // difference, which can leave it below the minimum or even negative.
            widths[i] = maxOf(share, minColumnDots)
            // The raised width is counted, not the raw share, so the final correction also takes
            // back what the minimum added. With 100 dots and weights 1 and 9, the shares are 10
            // and 90. The first is raised to 24, handedOut becomes 114, and the last column ends
            // at 90 − 14 = 76.
            handedOut += widths[i]
        }
        // the remainder (rounding + minimum widths) on the last Flex is absorbed by it
        widths[flexIndices.last()] += remaining - handedOut
    }
    return widths
}
