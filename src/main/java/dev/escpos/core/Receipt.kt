package dev.escpos.core

/**
 * A receipt: its default text style, its blocks and its layout direction.
 */
public class Receipt internal constructor(
    public val defaultStyle: TextStyle,
    public val blocks: List<Block>,
    public val direction: LayoutDirection = LayoutDirection.Ltr,
)
