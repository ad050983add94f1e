/*
 * Enum with exactly two layout directions, Ltr and Rtl.
 */
package dev.escpos.core

enum class LayoutDirection { Ltr, Rtl }
