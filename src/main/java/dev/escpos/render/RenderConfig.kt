package dev.escpos.render

import dev.escpos.core.CutMode
import dev.escpos.core.DEFAULT_THRESHOLD_CUTOFF
import dev.escpos.core.PrinterProfile
import dev.escpos.core.RasterMode

/**
 * Rendering configuration.
 *
 * Several fields mirror [PrinterProfile]. The renderer-only options ([marginDots],
 * [thresholdCutoff], [sliceHeight], [feedDotsAfterContent]) have defaults.
 */
data class RenderConfig(
    /** Total raster width in dots. Mirrors [PrinterProfile.dotWidth]. */
    val dotWidth: Int,
    /** Symmetric horizontal margin in dots; content width is [dotWidth] - 2*[marginDots]. */
    val marginDots: Int = 0,
    /** Raster emission command. Mirrors [PrinterProfile.rasterMode]. */
    val rasterMode: RasterMode = RasterMode.EscAsterisk,
    /** ESC/POS band height in dots. Mirrors [PrinterProfile.bandHeight]. */
    val bandHeight: Int = 24,
    /** Cut mode. Mirrors [PrinterProfile.cut]. */
    val cutMode: CutMode = CutMode.Partial,
    /** Luminance threshold for 1-bpp conversion. */
    val thresholdCutoff: Int = DEFAULT_THRESHOLD_CUTOFF,
    /** Page-slice height for vertical chunking. Default 512 dots. */
    val sliceHeight: Int = 512,
    /** Dots of feed after the content. */
    val feedDotsAfterContent: Int = DEFAULT_FEED_DOTS_AFTER_CONTENT,
) {
    /**
     * Only width, margin, slice height and feed are checked; thresholdCutoff and bandHeight are
     * accepted as given.
     */
    init {
        require(dotWidth > 0) { "dotWidth must be positive, was $dotWidth" }
        // Doubling keeps the check exact: at dotWidth 384, marginDots 191 leaves 2 content dots
        // and passes, while 192 leaves 0 and fails, so contentWidth is always at least 1.
        require(marginDots * 2 < dotWidth) {
            "marginDots $marginDots leaves no content width at dotWidth $dotWidth"
        }
        // A zero slice height would give no progress when chunking the page vertically.
        require(sliceHeight > 0) { "sliceHeight must be positive, was $sliceHeight" }
        require(feedDotsAfterContent >= 0) {
            "feedDotsAfterContent must not be negative, was $feedDotsAfterContent"
        }
    }

    /** Width left for content after the symmetric margins. */
    internal val contentWidth: Int get() = dotWidth - (marginDots * 2)

    /**
     * rasterMode, bandHeight and cutMode are taken from the profile and cannot be overridden here;
     * use the constructor for that.
     */
    companion object {
        /** Build from a [PrinterProfile] with renderer-only options forwarded as named args. */
        fun of(
            profile: PrinterProfile,
            marginDots: Int = 0,
            thresholdCutoff: Int = DEFAULT_THRESHOLD_CUTOFF,
            sliceHeight: Int = 512,
            feedDotsAfterContent: Int = DEFAULT_FEED_DOTS_AFTER_CONTENT,
        ): RenderConfig = RenderConfig(
            dotWidth = profile.dotWidth,
            marginDots = marginDots,
            rasterMode = profile.rasterMode,
            bandHeight = profile.bandHeight,
            cutMode = profile.cut,
            thresholdCutoff = thresholdCutoff,
            sliceHeight = sliceHeight,
            feedDotsAfterContent = feedDotsAfterContent,
        )
    }
}
