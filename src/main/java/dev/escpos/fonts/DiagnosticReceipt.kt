package dev.escpos.fonts

import dev.escpos.core.FontWeight
import dev.escpos.core.PrinterProfile
import dev.escpos.core.Receipt
import dev.escpos.core.TextAlign
import dev.escpos.core.TextStyle
import dev.escpos.core.checkerboardImage
import dev.escpos.core.receipt

/** Glyph height in dots of the diagnostic receipt's text. */
const val DIAGNOSTIC_GLYPH_HEIGHT_DOTS = 28

/**
 * Build a diagnostic receipt that exercises text, images, QR codes, rules,
 * spacing, and Sinhala/Tamil glyph rendering, followed by the profile's settings.
 *
 * @param profile The [PrinterProfile] whose dimensions size the checkerboard
 *   and whose settings are printed at the end.
 */
public fun diagnosticReceipt(
    profile: PrinterProfile,
): Receipt {
    // The diagnostic styles share one glyph height so every script is compared at the same size.
    val latin = TextStyle(fontFamily = "noto-sans", fontSize = DIAGNOSTIC_GLYPH_HEIGHT_DOTS)
    val latinBold = latin.copy(fontWeight = FontWeight.Bold)
    // Sinhala and Tamil differ from latin only in family, isolating glyph coverage from size or
    // weight.
    val sinhala = latin.copy(fontFamily = "noto-sans-sinhala")
    val tamil = latin.copy(fontFamily = "noto-sans-tamil")

    return receipt(defaultStyle = latin) {
        // 1. Header
        text("DIAGNOSTIC RECEIPT", style = latinBold, align = TextAlign.Center)
        rule()
        space(8)

        // 2. Checkerboard image
        val moduleDots = profile.bandHeight
        // One module per band height across the paper; maxOf keeps at least one column when
        // bandHeight exceeds dotWidth.
        val cols = maxOf(1, profile.dotWidth / moduleDots)
        image(
            image = checkerboardImage(columns = cols, rows = 2, moduleDots = moduleDots),
            align = TextAlign.Center,
        )

        // 3. Spacing + rule
        space(8)
        rule()
        space(8)

        // 4. Latin + glyph exercise
        text("Latin: Diagnostic OK - quick brown fox 0123456789", style = latin)
        // Needs the Sinhala family; a font without these glyphs shows gaps here.
        text("\u0dc3\u0dd2\u0d82\u0dc4\u0dbd: \u0d85\u0d9a\u0dd4\u0dbb\u0dd4 \u0db4\u0dbb\u0dd3\u0d9a\u0dca\u0dc2\u0dab\u0dba \u0dc3\u0dcf\u0dbb\u0dca\u0dae\u0d9a\u0dba\u0dd2", style = sinhala)
        // Needs the Tamil family for the same coverage check.
        text("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd: \u0b8e\u0bb4\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1 \u0b9a\u0bcb\u0ba4\u0ba9\u0bc8 \u0bb5\u0bc6\u0bb1\u0bcd\u0bb1\u0bbf", style = tamil)

        // 5. Spacing + rule
        space(8)
        rule()
        space(8)

        // 6. QR code
        qr(data = "ESC/POS diagnostic: ${profile.name}", align = TextAlign.Center)

        // 7. Spacing + rule
        space(8)
        rule()
        space(8)

        // 8. Profile info
        text("Profile: ${profile.name}", style = latinBold)
        // Printed last so the values can be read against how the sections above came out.
        text("Dot width: ${profile.dotWidth}", style = latin)
        text("Raster mode: ${profile.rasterMode}", style = latin)
        text("Band height: ${profile.bandHeight}", style = latin)
        text("Cut: ${profile.cut}", style = latin)
        text("Drawer pin: ${profile.drawerPin}", style = latin)
    }
}
