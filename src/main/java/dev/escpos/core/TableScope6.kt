package dev.escpos.core

/**
 * Builder for a fixed six-column table. Each [row]/[header] call sets all columns.
 */
class TableScope6 internal constructor() {

    /**
     * Rows are kept in call order; headers are not separated from data rows.
     */
    private val rowList = mutableListOf<List<Cell>>()

    /**
     * Exposed read-only so only row and header can add to it.
     */
    internal val rows: List<List<Cell>>
        get() = rowList

    /** Add a row of six plain strings. */
    fun row(a: String, b: String, c: String, d: String, e: String, f: String) {
        // Plain strings get Cell's default style.
        rowList += listOf(Cell(a), Cell(b), Cell(c), Cell(d), Cell(e), Cell(f))
    }

    /** Add a row of six [Cell]s for full per-cell control. */
    fun row(a: Cell, b: Cell, c: Cell, d: Cell, e: Cell, f: Cell) {
        rowList += listOf(a, b, c, d, e, f)
    }

    /**
     * Add a header row: six strings sharing one [style].
     */
    fun header(
        a: String, b: String, c: String, d: String, e: String, f: String,
        style: TextStyle,
    ) {
        rowList += listOf(
            Cell(a, style), Cell(b, style), Cell(c, style),
            Cell(d, style), Cell(e, style), Cell(f, style),
        )
    }
}
