/*
 * Declares thirteen font resources as lazy extension properties on Res.font, plus a collector that
 * registers them by name. Each property builds a FontResource with the id "font:<name>" and
 * exactly one ResourceItem that points at a .ttf file under MD. The collector fills
 * Res.allFontResources. Because it reads every property, the first access to that map creates
 * every FontResource.
 */
package dev.escpos.fonts.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same literal root that Res.readBytes and Res.getUri prepend, so item paths and those
 * lookups resolve under one directory.
 */
private const val MD: String = "composeResources/dev.escpos.fonts.generated.resources/"

/**
 * Map keys drop the "font:" prefix used in resource ids: for example, key "pt_sans" holds the
 * resource whose id is "font:pt_sans". A font declared below but not written into the map here
 * will not appear in allFontResources.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Writing a key that already exists would replace the earlier entry, so each name must appear
  // only once.
  map["lato"] = Res.font.lato
  map["merriweather"] = Res.font.merriweather
  map["montserrat"] = Res.font.montserrat
  map["noto_sans"] = Res.font.noto_sans
  map["noto_sans_sinhala"] = Res.font.noto_sans_sinhala
  map["noto_sans_tamil"] = Res.font.noto_sans_tamil
  map["nunito"] = Res.font.nunito
  map["open_sans"] = Res.font.open_sans
  map["oswald"] = Res.font.oswald
  map["poppins"] = Res.font.poppins
  map["pt_sans"] = Res.font.pt_sans
  map["raleway"] = Res.font.raleway
  map["roboto"] = Res.font.roboto
}

/**
 * The empty qualifier set makes this item the default variant, so no locale, theme or density
 * selects a different file.
 */
internal val Res.font.lato: FontResource by lazy { FontResource("font:lato", setOf(
      ResourceItem(setOf(), "${MD}font/lato.ttf", -1, -1),
    )) }

internal val Res.font.merriweather: FontResource by lazy { FontResource("font:merriweather", setOf(
      ResourceItem(setOf(), "${MD}font/merriweather.ttf", -1, -1),
    )) }

internal val Res.font.montserrat: FontResource by lazy { FontResource("font:montserrat", setOf(
      ResourceItem(setOf(), "${MD}font/montserrat.ttf", -1, -1),
    )) }

internal val Res.font.noto_sans: FontResource by lazy { FontResource("font:noto_sans", setOf(
      ResourceItem(setOf(), "${MD}font/noto_sans.ttf", -1, -1),
    )) }

internal val Res.font.noto_sans_sinhala: FontResource by lazy { FontResource("font:noto_sans_sinhala", setOf(
      ResourceItem(setOf(), "${MD}font/noto_sans_sinhala.ttf", -1, -1),
    )) }

internal val Res.font.noto_sans_tamil: FontResource by lazy { FontResource("font:noto_sans_tamil", setOf(
      ResourceItem(setOf(), "${MD}font/noto_sans_tamil.ttf", -1, -1),
    )) }

internal val Res.font.nunito: FontResource by lazy { FontResource("font:nunito", setOf(
      ResourceItem(setOf(), "${MD}font/nunito.ttf", -1, -1),
    )) }

internal val Res.font.open_sans: FontResource by lazy { FontResource("font:open_sans", setOf(
      ResourceItem(setOf(), "${MD}font/open_sans.ttf", -1, -1),
    )) }

internal val Res.font.oswald: FontResource by lazy { FontResource("font:oswald", setOf(
      ResourceItem(setOf(), "${MD}font/oswald.ttf", -1, -1),
    )) }

internal val Res.font.poppins: FontResource by lazy { FontResource("font:poppins", setOf(
      ResourceItem(setOf(), "${MD}font/poppins.ttf", -1, -1),
    )) }

internal val Res.font.pt_sans: FontResource by lazy { FontResource("font:pt_sans", setOf(
      ResourceItem(setOf(), "${MD}font/pt_sans.ttf", -1, -1),
    )) }

internal val Res.font.raleway: FontResource by lazy { FontResource("font:raleway", setOf(
      ResourceItem(setOf(), "${MD}font/raleway.ttf", -1, -1),
    )) }

/**
 * Like the others, this uses Kotlin's default synchronized lazy, so concurrent first reads share
 * one instance.
 */
internal val Res.font.roboto: FontResource by lazy { FontResource("font:roboto", setOf(
      ResourceItem(setOf(), "${MD}font/roboto.ttf", -1, -1),
    )) }
