package dev.escpos.render.qr

/** The rendered QR symbol: [size]×[size] boolean modules (true = dark). */
internal class QrMatrix(val size: Int, private val dark: BooleanArray) {
    /** True if the module at ([row], [col]) is dark. */
    operator fun get(row: Int, col: Int): Boolean = dark[row * size + col]
}
