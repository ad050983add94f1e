/*
 * Gathers two-cell rows in call order for a two-column table; the builder reads rows after the
 * lambda finishes.
 */
package dev.escpos.core

public class TableScope2 internal constructor() {
    internal val rows = mutableListOf<List<Cell>>()
    public fun row(a: String, b: String) { rows += listOf(Cell(a), Cell(b)) }
    public fun row(a: Cell, b: Cell) { rows += listOf(a, b) }
    public fun header(a: String, b: String, style: TextStyle) {
        rows += listOf(Cell(a, style = style), Cell(b, style = style))
    }
}
