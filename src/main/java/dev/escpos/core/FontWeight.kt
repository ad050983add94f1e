/*
 * Nine font weights declared from Thin to Black; ordinal comparisons follow this order.
 */
package dev.escpos.core

/**
 * Font weight.
 */
enum class FontWeight {
    Thin,
    ExtraLight,
    Light,
    Normal,
    Medium,
    SemiBold,
    Bold,
    ExtraBold,
    Black,
}
