package dev.escpos.core

/**
 * Declaration of a column in a [LineScope.columns] or [LineScope.table].
 *
 * [width] megadja a szélességet; **ha [nowrap] = true**, az érték
 * nem tördelődik soron belül, de a szélesség továbbra is a [width]
 * szerint számolódik.
 */
public data class Col(
    val width: ColWidth = ColWidth.Flex(1f),
    val align: TextAlign = TextAlign.Start,
    val overflow: Overflow = Overflow.Wrap,
    val style: TextStyle? = null,
    val nowrap: Boolean = false,
)
