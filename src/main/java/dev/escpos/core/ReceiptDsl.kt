package dev.escpos.core

/** Build a [Receipt] with the receipt DSL. */
public fun receipt(
    defaultStyle: TextStyle,
    direction: LayoutDirection = LayoutDirection.Ltr,
    build: ReceiptBuilder.() -> Unit,
): Receipt = ReceiptBuilder(defaultStyle, direction).apply(build).build()
