package dev.escpos.core

/**
 * What a printer is.
 *
 * Pure data, validated on construction.
 */
data class PrinterProfile(
    /** Human-facing identifier; must not be blank. */
    val name: String,

    /** The number of dots across the head. */
    val dotWidth: Int,

    /** Raster mode used to send images. */
    val rasterMode: RasterMode = RasterMode.EscAsterisk,

    /**
     * The strip height in dots. ESC * sends at most 24 dot-rows per strip, so that mode
     * allows no more than 24.
     */
    val bandHeight: Int = 24,

    /** What a job ends with. */
    val cut: CutMode = CutMode.Partial,

    /**
     * Which pin the drawer is on. 0 is pin 2; 1 is pin 5.
     */
    val drawerPin: Int = 0,
) {
    /**
     * Each check throws IllegalArgumentException, so an invalid profile can never be constructed.
     */
    init {
        require(name.isNotBlank()) { "name must not be blank" }
        require(dotWidth > 0) { "dotWidth must be positive, was $dotWidth" }
        require(bandHeight > 0) { "bandHeight must be positive, was $bandHeight" }
        // The raster mode and band height are checked together: only EscAsterisk caps the band at
        // 24, so other modes accept taller strips.
        require(rasterMode != RasterMode.EscAsterisk || bandHeight <= ESC_ASTERISK_BAND_ROWS) { "ESC * mode 33 sends 24 dot-rows per strip; bandHeight $bandHeight would exceed that" }
        // The same 0 or 1 range that EscPos.drawer clamps to, but rejected here instead of
        // clamped.
        require(drawerPin == 0 || drawerPin == 1) { "drawerPin must be 0 (pin 2) or 1 (pin 5), was $drawerPin" }
    }
}
