/*
 * Gathers five-cell rows in call order for a five-column table, which the builder reads once the
 * lambda returns.
 */
package dev.escpos.core

public class TableScope5 internal constructor() {
    internal val rows = mutableListOf<List<Cell>>()
    /**
     * String cells take only their text, leaving styling to Cell itself.
     */
    public fun row(a: String, b: String, c: String, d: String, e: String) {
        rows += listOf(Cell(a), Cell(b), Cell(c), Cell(d), Cell(e))
    }
    public fun row(a: Cell, b: Cell, c: Cell, d: Cell, e: Cell) { rows += listOf(a, b, c, d, e) }
    /**
     * Applies one style to all five cells; placement depends only on call order.
     */
    public fun header(a: String, b: String, c: String, d: String, e: String, style: TextStyle) {
        rows += listOf(
            Cell(a, style = style), Cell(b, style = style), Cell(c, style = style),
            Cell(d, style = style), Cell(e, style = style),
        )
    }
}
