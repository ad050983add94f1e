/*
 * Gathers three-cell rows in call order for a three-column table, from plain strings or prebuilt
 * cells.
 */
package dev.escpos.core

public class TableScope3 internal constructor() {
    internal val rows = mutableListOf<List<Cell>>()
    public fun row(a: String, b: String, c: String) {
        rows += listOf(Cell(a), Cell(b), Cell(c))
    }
    public fun row(a: Cell, b: Cell, c: Cell) { rows += listOf(a, b, c) }
    /**
     * Adds an ordinary row with one style on every cell; its position follows call order.
     */
    public fun header(a: String, b: String, c: String, style: TextStyle) {
        rows += listOf(Cell(a, style = style), Cell(b, style = style), Cell(c, style = style))
    }
}
