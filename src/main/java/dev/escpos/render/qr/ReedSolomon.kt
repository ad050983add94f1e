package dev.escpos.render.qr

/**
 * Reed-Solomon generator polynomial and ECC codeword generation built from
 * the shared [GaloisField] primitive. The generator polynomial g(x) is the
 * product of (x - α^0)·(x - α^1)···(x - α^(n-1)); ECC codewords are the
 * remainder of the data polynomial divided by g(x) via long division.
 */
object ReedSolomon {

    /** Coefficients of g(x), highest degree first (leading coefficient of 1 included). */
    fun generatorPolynomial(eccLen: Int): IntArray {
        // Starting from 1 and multiplying by eccLen linear factors gives eccLen + 1 coefficients.
        var poly = intArrayOf(1) // g(x) = 1
        for (i in 0 until eccLen) {
            // multiply poly by (x - α^i) == (x + α^i) in GF(256), since subtraction == addition (XOR)
            poly = multiplyByRoot(poly, GaloisField.exp[i])
        }
        return poly
    }

    private fun multiplyByRoot(poly: IntArray, root: Int): IntArray {
        val result = IntArray(poly.size + 1)
        for (i in poly.indices) {
            result[i] = result[i] xor poly[i]
            // Multiplying by (x + root) with highest degree first: each term keeps its place times
            // x and adds poly[i]*root one position lower.
            result[i + 1] = result[i + 1] xor GaloisField.multiply(poly[i], root)
        }
        return result
    }

    /**
     * Remainder of `data · x^eccLen` divided by g(x) — the ECC codewords
     * appended after the data codewords (same length as the generator dropping
     * its leading 1 coefficient).
     */
    fun eccCodewords(data: ByteArray, generator: IntArray): ByteArray {
        // The leading coefficient is 1, so it is dropped: each step already cancels the top term
        // through factor.
        val divisor = generator.copyOfRange(1, generator.size) // drop leading 1
        val length = divisor.size
        val remainder = IntArray(length)
        for (byte in data) {
            // factor is the coefficient that leaves the top after adding the next data byte;
            // masking keeps it in 0..255 since Byte is signed.
            val factor = ((byte.toInt() and 0xFF) xor remainder[0]) and 0xFF
            // shift remainder left by one position, pushing a zero at the end
            for (i in 0 until length - 1) remainder[i] = remainder[i + 1]
            remainder[length - 1] = 0
            // XOR remainder with (g*(factor)) shifted accordingly
            for (i in 0 until length) {
                remainder[i] = remainder[i] xor GaloisField.multiply(divisor[i], factor)
            }
        }
        // Each remainder entry is a field element in 0..255; toByte keeps the low 8 bits.
        return ByteArray(length) { i -> remainder[i].toByte() }
    }
}
