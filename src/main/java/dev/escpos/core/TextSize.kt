package dev.escpos.core

/**
 * Named text sizes for [TextStyle.fontSize]; any other value can still be passed.
 */
object TextSize {
    /**
     * Values are glyph sizes; DiagnosticReceipt passes dots straight as fontSize.
     */
    const val Small = 16
    const val Medium = 22
    const val Large = 32
}
