package dev.escpos.core

/** Horizontal alignment of a text line within its band width. */
enum class TextAlign { Start, Center, End }
