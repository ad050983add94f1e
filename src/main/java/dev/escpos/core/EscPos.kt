package dev.escpos.core

/**
 * ESC/POS control command bytes: init, feed, cut, drawer kick and status requests.
 */
object EscPos {
    /** ESC @ — reset to power-on defaults. */
    val INIT = byteArrayOf(0x1B, 0x40)

    /** ESC J n — feed `n` dots (0..255) and print. */
    fun feed(dots: Int): ByteArray = byteArrayOf(0x1B, 0x4A, dots.coerceIn(0, 255).toByte())

    /** ESC 3 n — set line spacing to `n` dots. */
    fun lineSpacing(dots: Int): ByteArray = byteArrayOf(0x1B, 0x33, dots.coerceIn(0, 255).toByte())

    /** GS V 1 — partial cut, leaving a small tab of paper attached. With [feedDots], GS V 66 n feeds first. */
    fun partialCut(feedDots: Int = 0): ByteArray =
        if (feedDots == 0) {
            // Without a feed the cut lands at the current position, so a zero feed picks the plain
            // GS V 1 form.
            byteArrayOf(0x1D, 0x56, 0x01)
        } else {
            // The value 66 (0x42) selects feed-then-partial-cut; a feed over 255 dots is clamped
            // to 255.
            byteArrayOf(0x1D, 0x56, 0x42, feedDots.coerceIn(0, 255).toByte())
        }

    /** GS V 0 — full cut. With [feedDots], GS V 65 n feeds first. */
    fun fullCut(feedDots: Int = 0): ByteArray =
        if (feedDots == 0) {
            // A zero feed cuts at the current position with GS V 0.
            byteArrayOf(0x1D, 0x56, 0x00)
        } else {
            // The value 65 (0x41) selects feed-then-full-cut; the feed is clamped to 0..255 dots.
            byteArrayOf(0x1D, 0x56, 0x41, feedDots.coerceIn(0, 255).toByte())
        }

    /**
     * Any feed above zero switches to the feed-then-cut form of the chosen mode.
     */
    fun cut(
        mode: CutMode,
        feedDots: Int = 0,
    ): ByteArray = when (mode) {
        CutMode.Partial -> partialCut(feedDots)
        CutMode.Full -> fullCut(feedDots)
    }

    /**
     * ESC p m t1 t2 — pulse the drawer-kick line. [pin] 0 is drawer 1 (pin 2), 1 is drawer 2 (pin 5).
     * [onUnits] and [offUnits] are in 2 ms increments.
     *
     * Open-loop: nothing here reports whether the drawer opened.
     */
    fun drawer(
        pin: Int = 0,
        onUnits: Int = 25,
        offUnits: Int = 250,
    ): ByteArray = byteArrayOf(
        0x1B,
        0x70,
        pin.coerceIn(0, 1).toByte(),
        onUnits.coerceIn(0, 255).toByte(),
        offUnits.coerceIn(0, 255).toByte(),
    )

    /**
     * GS r n — request transmitted status.
     */
    fun transmitStatus(n: Int = 1): ByteArray = byteArrayOf(0x1D, 0x72, n.coerceIn(1, 2).toByte())

    /**
     * DLE EOT n — real-time status transmission.
     */
    object RealtimeStatus {
        // The reply byte is decoded by PrinterStatus.fromOfflineAndPaperBytes as offlineByte.
        val OFFLINE = byteArrayOf(0x10, 0x04, 0x02)
        // The reply byte is decoded by PrinterStatus.fromOfflineAndPaperBytes as paperByte.
        val PAPER = byteArrayOf(0x10, 0x04, 0x04)
    }
}
