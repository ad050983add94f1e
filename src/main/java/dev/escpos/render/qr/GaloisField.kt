package dev.escpos.render.qr

/**
 * GF(256) log/antilog tables for Reed-Solomon over QR-code symbols
 * (ISO/IEC 18004).
 *
 * Built at class-init from the primitive polynomial x^8+x^4+x^3+x^2+1
 * (0x11D) with generator 2. [exp] has 256 entries (indices 0..255);
 * [multiply] reduces the sum of two logs modulo 255 before the lookup.
 */
internal object GaloisField {
    /** Primitive (irreducible) polynomial: x^8 + x^4 + x^3 + x^2 + 1. */
    private const val MODULUS = 0x11D
    /** α^i for i in [0, 255). */
    val exp: IntArray
    /** log_α(value) for value in [1, 255]. */
    val log: IntArray

    init {
        exp = IntArray(256)
        log = IntArray(256)
        var x = 1
        // Only 255 entries are filled because the powers of 2 repeat with period 255; exp[255] and
        // log[0] stay 0 and are never read by multiply.
        for (i in 0 until 255) {
            exp[i] = x
            log[x] = i
            x = x shl 1
            // Overflow past 8 bits is reduced by XOR with the polynomial; e.g. 0x80 shifts to
            // 0x100, which becomes 0x1D.
            if ((x and 0x100) != 0) {
                x = x xor MODULUS
            }
        }
    }

    /** Field multiplication; 0 * anything = 0. */
    fun multiply(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        // Log sum is at most 508, so reducing modulo 255 keeps the index inside the filled range.
        return exp[(log[a] + log[b]) % 255]
    }
}
