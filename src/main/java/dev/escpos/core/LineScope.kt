package dev.escpos.core

/**
 * The slots on one line: left, center and right.
 *
 * Each slot adds a [Cell] holding its text and a flex-weighted [Col] describing its column.
 */
class LineScope(private val defaultStyle: TextStyle) {
    /**
     * The cells and cols lists grow together, so index i in each describes the same slot.
     */
    internal val cells = mutableListOf<Cell>()
    internal val cols = mutableListOf<Col>()

    fun left(text: String, weight: Float = 1f, style: TextStyle? = null) = add(text, style, TextAlign.Start, weight)

    fun center(text: String, weight: Float = 1f, style: TextStyle? = null) = add(text, style, TextAlign.Center, weight)

    fun right(text: String, weight: Float = 1f, style: TextStyle? = null) = add(text, style, TextAlign.End, weight)

    private fun add(text: String, style: TextStyle?, align: TextAlign, weight: Float) {
        // The cell always gets a concrete style, falling back to the line default.
        val s = style ?: defaultStyle
        cells += Cell(text, s, align)
        // The column keeps the raw nullable style, so null still means no explicit override.
        cols += Col(ColWidth.Flex(weight), align, style = style)
    }
}
