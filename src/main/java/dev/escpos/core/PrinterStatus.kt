package dev.escpos.core

/**
 * Printer health decoded from the real-time status replies.
 *
 * Offline status byte (DLE EOT 2):
 *
 *   bit 2  (&0x04)  cover open
 *
 * Paper sensor byte (DLE EOT 4):
 *
 *   bits 2+3 (&0x0C)  paper near-end
 *   bits 5+6 (&0x60)  paper out
 */
data class PrinterStatus(
    val coverOpen: Boolean,
    val paperNearEnd: Boolean,
    val paperOut: Boolean,
) {
    companion object {
        /**
         * Builds a [PrinterStatus] from the DLE EOT 2 and DLE EOT 4 reply bytes.
         */
        fun fromOfflineAndPaperBytes(offlineByte: Byte, paperByte: Byte): PrinterStatus {
            // Masking with 0xFF undoes sign extension, so a reply of 0x84 reads as 132, not -124.
            val offline = offlineByte.toInt() and 0xFF
            val paper = paperByte.toInt() and 0xFF
            return PrinterStatus(
                coverOpen = (offline and 0x04) != 0,
                paperNearEnd = (paper and 0x0C) != 0,
                paperOut = (paper and 0x60) != 0,
            )
        }
    }
}
