package dev.escpos.core

/** Vertical alignment of a cell within its row. */
enum class VAlign { Top, Center, Bottom }
