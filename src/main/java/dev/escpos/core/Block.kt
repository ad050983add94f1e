package dev.escpos.core

/**
 * A block-level element on a page: text, a row of text cells, a table, an
 * image, a code, a rule, or vertical spacing.
 */
public sealed interface Block {
    /** Paragraph of [text] in [style], with paragraph alignment [align]. */
    public data class Text(
        val text: String,
        val style: TextStyle,
        val align: TextAlign,
    ) : Block

    /**
     * A row of text [cells] laid out across [cols] with [gap] between
     * columns.
     */
    public data class Line(
        val cells: List<Cell>,
        val cols: List<Col>,
        val gap: Int,
    ) : Block

    /**
     * Table of [rows] of text [Cell]s laid out across [cols] with [gap]
     * between columns.
     */
    public data class Table(
        val cols: List<Col>,
        val rows: List<List<Cell>>,
        val gap: Int,
    ) : Block

    /**
     * A raster [image] placed at [align], with an optional maximum width of
     * [maxWidthDots] dots.
     */
    public data class Image(
        val image: RasterImage,
        val align: TextAlign,
        val maxWidthDots: Int?,
    ) : Block

    /** QR Code for [data], [moduleDots] dots per module, placed at [align]. */
    public data class Qr(
        val data: String,
        val moduleDots: Int,
        val align: TextAlign,
    ) : Block

    /**
     * Barcode for [data], [moduleDots] dots per module and [heightDots] tall,
     * placed at [align], with the human-readable text when [showText].
     */
    public data class Barcode(
        val data: String,
        val moduleDots: Int,
        val heightDots: Int,
        val align: TextAlign,
        val showText: Boolean,
    ) : Block

    /** Horizontal rule [thickness] dots thick. */
    public data class Rule(val thickness: Int) : Block

    /** Blank vertical space of [dots] vertical dots. */
    public data class Space(val dots: Int) : Block
}
