/*
 * Reads the bundled font files from Compose resources, turns each one into a Compose FontFamily
 * and serves them through a FontLookup keyed by string id. create gets the resource environment
 * once and calls familyFrom for each id to build a map. familyFrom reads the bytes and makes one
 * font entry per weight. The returned lookup closes over that map.
 */
package dev.escpos.fonts

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import dev.escpos.fonts.generated.resources.Res
import dev.escpos.fonts.generated.resources.lato
import dev.escpos.fonts.generated.resources.merriweather
import dev.escpos.fonts.generated.resources.montserrat
import dev.escpos.fonts.generated.resources.noto_sans
import dev.escpos.fonts.generated.resources.noto_sans_sinhala
import dev.escpos.fonts.generated.resources.noto_sans_tamil
import dev.escpos.fonts.generated.resources.nunito
import dev.escpos.fonts.generated.resources.open_sans
import dev.escpos.fonts.generated.resources.oswald
import dev.escpos.fonts.generated.resources.poppins
import dev.escpos.fonts.generated.resources.pt_sans
import dev.escpos.fonts.generated.resources.raleway
import dev.escpos.fonts.generated.resources.roboto
import dev.escpos.render.FontLookup
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.compose.resources.ResourceEnvironment

/**
 * Bundled fonts (Noto Sans, its Sinhala and Tamil variants, and the content
 * families) and a [FontLookup] mapping a font id to a Compose [FontFamily].
 *
 * Each font resource is loaded once and registered at every weight in
 * [WEIGHTS]; the weight is applied via `FontVariation.Settings`.
 *
 * Call [create] once (async) and reuse the resulting [FontLookup].
 */
public object NotoFontLookup {

    /** Default fallback. */
    public const val NOTO_SANS: String = "noto-sans"

    /** Sinhala fallback. */
    public const val NOTO_SANS_SINHALA: String = "noto-sans-sinhala"

    /** Tamil fallback. */
    public const val NOTO_SANS_TAMIL: String = "noto-sans-tamil"

    /** Content families. */
    public const val ROBOTO: String = "roboto"
    /**
     * These ids are the map keys used in create. Adding a family means adding a constant here, a
     * put in create and, for pickers, a CONTENT_FONTS entry.
     */
    public const val OPEN_SANS: String = "open-sans"
    public const val LATO: String = "lato"
    public const val MONTSERRAT: String = "montserrat"
    public const val OSWALD: String = "oswald"
    public const val RALEWAY: String = "raleway"
    public const val POPPINS: String = "poppins"
    public const val NUNITO: String = "nunito"
    public const val PT_SANS: String = "pt-sans"
    public const val MERRIWEATHER: String = "merriweather"

    /** Content families bundled with the library, for pickers. */
    public data class ContentFont(public val id: String, public val label: String)

    /**
     * List order is picker order. The three Noto ids are left out, so pickers show only these ten
     * families, though the lookup still resolves the Noto ids.
     */
    public val CONTENT_FONTS: List<ContentFont> =
        listOf(
            ContentFont(ROBOTO, "Roboto"),
            ContentFont(OPEN_SANS, "Open Sans"),
            ContentFont(LATO, "Lato"),
            ContentFont(MONTSERRAT, "Montserrat"),
            ContentFont(OSWALD, "Oswald"),
            ContentFont(RALEWAY, "Raleway"),
            ContentFont(POPPINS, "Poppins"),
            ContentFont(NUNITO, "Nunito"),
            ContentFont(PT_SANS, "PT Sans"),
            ContentFont(MERRIWEATHER, "Merriweather"),
        )

    /**
     * Nine weights from Thin (100) to Black (900) in steps of 100. Every family gets one entry per
     * weight, all built from the same resource bytes.
     */
    private val WEIGHTS: List<FontWeight> =
        listOf(
            FontWeight.Thin,
            FontWeight.ExtraLight,
            FontWeight.Light,
            FontWeight.Normal,
            FontWeight.Medium,
            FontWeight.SemiBold,
            FontWeight.Bold,
            FontWeight.ExtraBold,
            FontWeight.Black,
        )

    /**
     * Loads the bundled fonts and returns a lookup for the renderers. Unknown
     * ids resolve to the Noto Sans family.
     */
    public suspend fun create(): FontLookup {
        /**
         * The environment is fetched once and passed to every familyFrom call, so all fonts
         * resolve against the same resource qualifiers.
         */
        val env = getSystemResourceEnvironment()

        /**
         * The families load one after another. Any failure reading a resource propagates out of
         * create, and no lookup is returned.
         */
        val fonts: Map<String, FontFamily> = buildMap {
            put(NOTO_SANS, familyFrom(NOTO_SANS, Res.font.noto_sans, env))
            put(NOTO_SANS_SINHALA, familyFrom(NOTO_SANS_SINHALA, Res.font.noto_sans_sinhala, env))
            put(NOTO_SANS_TAMIL, familyFrom(NOTO_SANS_TAMIL, Res.font.noto_sans_tamil, env))
            put(ROBOTO, familyFrom(ROBOTO, Res.font.roboto, env))
            put(OPEN_SANS, familyFrom(OPEN_SANS, Res.font.open_sans, env))
            put(LATO, familyFrom(LATO, Res.font.lato, env))
            put(MONTSERRAT, familyFrom(MONTSERRAT, Res.font.montserrat, env))
            put(OSWALD, familyFrom(OSWALD, Res.font.oswald, env))
            put(RALEWAY, familyFrom(RALEWAY, Res.font.raleway, env))
            put(POPPINS, familyFrom(POPPINS, Res.font.poppins, env))
            put(NUNITO, familyFrom(NUNITO, Res.font.nunito, env))
            put(PT_SANS, familyFrom(PT_SANS, Res.font.pt_sans, env))
            put(MERRIWEATHER, familyFrom(MERRIWEATHER, Res.font.merriweather, env))
        }
        /**
         * getValue throws on a missing key, but NOTO_SANS is always put in the map above, so this
         * always yields the Noto Sans family.
         */
        val fallback = fonts.getValue(NOTO_SANS)
        /**
         * For example, "roboto" gives the Roboto family, while "comic" or a misspelt id gives the
         * Noto Sans family rather than an error.
         */
        return FontLookup { fontId -> fonts[fontId] ?: fallback }
    }

    private suspend fun familyFrom(
        id: String,
        resource: FontResource,
        env: ResourceEnvironment,
    ): FontFamily {
        // The bytes are read once per resource and reused for all nine weight entries.
        val bytes = getFontResourceBytes(env, resource)
        // The first argument joins the id and the numeric weight, so Bold in Lato becomes
        // "lato-700" and every entry gets a distinct name. The weight is passed both as the
        // entry's weight and as its variation setting.
        val fonts =
            WEIGHTS.map { weight ->
                platformFont(
                    "$id-${weight.weight}",
                    bytes,
                    weight,
                    FontStyle.Normal,
                    FontVariation.Settings(weight, FontStyle.Normal),
                )
            }
        // Compose chooses among these entries by the requested weight and style. Only the Normal
        // style is registered.
        return FontFamily(fonts)
    }
}
