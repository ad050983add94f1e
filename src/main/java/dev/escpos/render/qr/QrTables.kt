package dev.escpos.render.qr

// QR version geometry and codeword tables for versions 1-4.

/** Codeword and error-correction layout for each supported version/level cell. */
internal val VERSION_TABLE: Map<Pair<Int, Ecc>, VersionEcc> = mapOf(
    1 to Ecc.L to VersionEcc(1, 26, 7, 1, 19),
    1 to Ecc.M to VersionEcc(1, 26, 10, 1, 16),
    1 to Ecc.Q to VersionEcc(1, 26, 13, 1, 13),
    1 to Ecc.H to VersionEcc(1, 26, 17, 1, 9),
    2 to Ecc.L to VersionEcc(2, 44, 10, 1, 34),
    2 to Ecc.M to VersionEcc(2, 44, 16, 1, 28),
    2 to Ecc.Q to VersionEcc(2, 44, 22, 1, 22),
    2 to Ecc.H to VersionEcc(2, 44, 28, 1, 16),
    3 to Ecc.L to VersionEcc(3, 70, 15, 1, 55),
    3 to Ecc.M to VersionEcc(3, 70, 26, 1, 44),
    3 to Ecc.Q to VersionEcc(3, 70, 18, 2, 17),
    3 to Ecc.H to VersionEcc(3, 70, 22, 2, 13),
    4 to Ecc.L to VersionEcc(4, 100, 20, 1, 80),
    4 to Ecc.M to VersionEcc(4, 100, 18, 2, 32),
    4 to Ecc.Q to VersionEcc(4, 100, 26, 2, 24),
    4 to Ecc.H to VersionEcc(4, 100, 16, 4, 9),
)

/** Remainder bits appended after the interleaved codewords, by version. */
val REMAINDER_BITS: Map<Int, Int> = mapOf(1 to 0, 2 to 7, 3 to 7, 4 to 7)

/** Alignment pattern center row/col, by version. */
val ALIGNMENT_CENTER: Map<Int, Int> = mapOf(2 to 18, 3 to 22, 4 to 26)

/** Side length in modules = 17 + 4*version. */
fun matrixSize(version: Int): Int = 17 + 4 * version
