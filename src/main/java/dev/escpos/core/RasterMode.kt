package dev.escpos.core

/**
 * The two raster encodings on ESC/POS hardware: GS v 0 and ESC * mode 33. The rasterizer
 * produces one set of dot rows and serializes them through whichever this names.
 */
public enum class RasterMode { GsV0, EscAsterisk }
