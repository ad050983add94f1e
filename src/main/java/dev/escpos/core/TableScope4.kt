/*
 * Gathers four-cell rows in call order for a four-column table, built from strings or prebuilt
 * cells.
 */
package dev.escpos.core

public class TableScope4 internal constructor() {
    internal val rows = mutableListOf<List<Cell>>()
    public fun row(a: String, b: String, c: String, d: String) {
        rows += listOf(Cell(a), Cell(b), Cell(c), Cell(d))
    }
    public fun row(a: Cell, b: Cell, c: Cell, d: Cell) { rows += listOf(a, b, c, d) }
    /**
     * A header is just a row with the given style on all four cells, so call it first to put it on
     * top.
     */
    public fun header(a: String, b: String, c: String, d: String, style: TextStyle) {
        rows += listOf(
            Cell(a, style = style), Cell(b, style = style),
            Cell(c, style = style), Cell(d, style = style),
        )
    }
}
