package dev.escpos.core

/**
 * One text cell of a [Block.Line] row or a [Block.Table] data row: the [text],
 * optional overriding [style]/[align], and a per-cell vertical alignment
 * [vAlign].
 */
public data class Cell(
    val text: String,
    val style: TextStyle? = null,
    val align: TextAlign? = null,
    val vAlign: VAlign = VAlign.Top,
)
