package dev.escpos.core

/**
 * Text styling for the print DSL.
 *
 * @param fontFamily A font-family name, or `null` for the default.
 * @param fontSize Glyph size.
 * @param fontWeight Weight (Normal or Bold).
 * @param italic Render glyphs slanted.
 * @param underline Underline the text.
 */
data class TextStyle(
    val fontFamily: String? = null,
    val fontSize: Int = TextSize.Medium,
    val fontWeight: FontWeight = FontWeight.Normal,
    val italic: Boolean = false,
    val underline: Boolean = false,
)
