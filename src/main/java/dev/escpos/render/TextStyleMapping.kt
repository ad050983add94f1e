package dev.escpos.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import dev.escpos.core.TextAlign

/**
 * Convert a logical [TextStyle]/[TextAlign]/`FontFamily` triple into a Compose [TextStyle] suitable
 * for handing to a text layouter.
 *
 * The receiver [this] supplies the weight, italic/underline flags, font size, and font-family
 * alias; [align] sets the text alignment. [fontLookup] resolves the
 * `TextStyle.fontFamily` alias into a concrete Compose `FontFamily`. [tabularFigures] flips on
 * OpenType `tnum` so digit columns line up.
 */
@Suppress("CyclomaticComplexMethod")
fun dev.escpos.core.TextStyle.toComposeTextStyle(
    align: TextAlign,
    fontLookup: FontLookup,
    tabularFigures: Boolean = false,
): TextStyle {
    // The alias is resolved on every call, so the result reflects whatever the lookup returns at
    // that moment.
    val family = fontLookup.resolve(fontFamily)
    // Null leaves Compose's default feature settings, so proportional figures stay in use unless
    // tabular ones are asked for.
    val figures = if (tabularFigures) "tnum" else null
    // Color is always black regardless of the logical style, since the output is thresholded to 1
    // bpp and only dark glyphs survive.
    return TextStyle(
        color = Color.Black,
        fontSize = fontSize.sp,
        fontWeight = fontWeight.toCompose(),
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontFeatureSettings = figures,
        fontFamily = family,
        textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None,
        textAlign = align.toCompose(),
    )
}

/**
 * The when is exhaustive with no else branch, so adding a weight to the core enum fails
 * compilation until it is mapped here.
 */
internal fun dev.escpos.core.FontWeight.toCompose(): FontWeight = when (this) {
    dev.escpos.core.FontWeight.Thin -> FontWeight.Thin
    dev.escpos.core.FontWeight.ExtraLight -> FontWeight.ExtraLight
    dev.escpos.core.FontWeight.Light -> FontWeight.Light
    dev.escpos.core.FontWeight.Normal -> FontWeight.Normal
    dev.escpos.core.FontWeight.Medium -> FontWeight.Medium
    dev.escpos.core.FontWeight.SemiBold -> FontWeight.SemiBold
    dev.escpos.core.FontWeight.Bold -> FontWeight.Bold
    dev.escpos.core.FontWeight.ExtraBold -> FontWeight.ExtraBold
    dev.escpos.core.FontWeight.Black -> FontWeight.Black
}

/**
 * Start and End map to Compose's direction-aware values, so their physical side follows the layout
 * direction passed to the layouter.
 */
internal fun TextAlign.toCompose(): androidx.compose.ui.text.style.TextAlign = when (this) {
    TextAlign.Start -> androidx.compose.ui.text.style.TextAlign.Start
    TextAlign.Center -> androidx.compose.ui.text.style.TextAlign.Center
    TextAlign.End -> androidx.compose.ui.text.style.TextAlign.End
}

/**
 * Kept separate from the text style because Compose takes layout direction at layout time, not
 * from TextStyle.
 */
internal fun dev.escpos.core.LayoutDirection.toCompose(): LayoutDirection = when (this) {
    dev.escpos.core.LayoutDirection.Ltr -> LayoutDirection.Ltr
    dev.escpos.core.LayoutDirection.Rtl -> LayoutDirection.Rtl
}
