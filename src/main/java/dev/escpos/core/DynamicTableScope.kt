package dev.escpos.core

/**
 * Scope for the `receipt { dynamicTable(...) { ... } }` receiver.
 *
 * The rows are only collected here; the column widths are resolved
 * afterwards from *all of them*, so the widths are consistent across
 * every row of the table.
 *
 * Each row must have exactly as many entries as the table has columns.
 */
public class DynamicTableScope internal constructor(private val columnCount: Int) {
    /**
     * Rows are held until the table is complete because widths depend on every row.
     */
    internal val rows: MutableList<List<Cell>> = mutableListOf()

    /** Adds a row of plain text cells; their style comes from the column. */
    public fun row(vararg values: String) {
        // The count is checked here so a bad row fails at the call that added it, not later during
        // width resolution.
        require(values.size == columnCount) { "Row has ${values.size} values but the table has $columnCount columns" }
        rows.add(values.map { Cell(it) })
    }

    /** Adds a row of ready-made cells. */
    public fun row(vararg cells: Cell) {
        require(cells.size == columnCount) { "Row has ${cells.size} cells but the table has $columnCount columns" }
        rows.add(cells.toList())
    }

    /** Adds a row whose cells all use the given [style]. */
    public fun header(values: Array<String>, style: TextStyle) {
        // A header is stored as an ordinary row, so its text also counts toward Content column
        // widths.
        require(values.size == columnCount) { "Header has ${values.size} values but the table has $columnCount columns" }
        rows.add(values.map { Cell(it, style) })
    }
}
