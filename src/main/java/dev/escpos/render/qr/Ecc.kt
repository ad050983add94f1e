package dev.escpos.render.qr

/**
 * Error-correction levels, in ascending order of recovery capability
 * (and hence descending order of data density). [formatBits] is the
 * 2-bit level indicator written into the format information field
 * (ISO/IEC 18004) — note the non-sequential encoding
 * (L=0b01, M=0b00, Q=0b11, H=0b10), which the enum's ordinal order
 * does NOT follow.
 */
internal enum class Ecc(val formatBits: Int) {
    /**
     * Declaration order L, M, Q, H is the ascending-recovery order; use formatBits, never the
     * ordinal, when writing format information.
     */
    L(0b01),
    M(0b00),
    Q(0b11),
    H(0b10),
}
