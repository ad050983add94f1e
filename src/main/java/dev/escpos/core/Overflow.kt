package dev.escpos.core

/**
 * What happens to text that does not fit its slot.
 */
enum class Overflow { Wrap, Ellipsis, Clip }
