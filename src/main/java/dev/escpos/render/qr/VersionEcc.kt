package dev.escpos.render.qr

/**
 * Error-correction-level–specific codeword layout for one QR version.
 *
 * [totalDataCodewords] is derived, not independently stored, so table-walking errors show
 * up as construction failures (see `init`) rather than silently desynchronizing the layout
 * this data drives.
 */
public data class VersionEcc(
    val version: Int,
    /** Total codewords available for this version. */
    val totalCodewords: Int,
    val eccCodewordsPerBlock: Int,
    val group1Blocks: Int,
    val group1DataCodewords: Int,
    val group2Blocks: Int = 0,
    val group2DataCodewords: Int = 0,
) {
    /**
     * Sums data codewords across both block groups, e.g. 2 blocks of 15 plus 2 of 16 gives 62.
     */
    val totalDataCodewords: Int = group1Blocks * group1DataCodewords + group2Blocks * group2DataCodewords

    init {
        // Every block, in either group, carries the same number of error-correction codewords.
        val totalEcc = (group1Blocks + group2Blocks) * eccCodewordsPerBlock
        require(totalDataCodewords + totalEcc == totalCodewords) {
            "version $version: data ($totalDataCodewords) + ecc ($totalEcc) codewords " +
                "don't sum to the known total ($totalCodewords) — see VersionEcc's KDoc"
        }
    }
}
