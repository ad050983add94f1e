package dev.escpos.render.qr

/** Bit-level append buffer for codeword/mask construction. */
internal class BitBuffer {
    private val bits = ArrayList<Boolean>()

    val size: Int get() = bits.size

    /**
     * Appends the low len bits of value, most significant first; higher bits of value are ignored.
     */
    fun appendBits(value: Int, len: Int) {
        for (i in len - 1 downTo 0) {
            bits.add(((value shr i) and 1) == 1)
        }
    }

    operator fun get(index: Int): Boolean = bits[index]

    /**
     * Pack into bytes MSB-first. Requires [size] to be a multiple of 8
     * (the data codeword stream is always byte-aligned at this point).
     */
    fun toByteArray(): ByteArray {
        require(size % 8 == 0) {
            "toByteArray() requires a byte-aligned buffer, had $size bits"
        }

        val out = ByteArray(size / 8)
        for (i in bits.indices) {
            if (bits[i]) {
                // Bit i goes to byte i/8 at position 7 - i%8; e.g. bit 9 sets 0x40 in byte 1.
                out[i / 8] = (out[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
            }
        }
        return out
    }
}
