/*
 * Gives Res one lookup map per resource kind, keyed by resource name. Each map is built once, on
 * first access, and then reused. Only the font map gets entries, which come from the font
 * collector. The drawable, string, array and plural maps stay empty.
 */
package dev.escpos.fonts.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// ── public extensions on Res ─────────────────────────────────────────────────
val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }
val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }
@OptIn(InternalResourceApi::class)
val Res.allFontResources: Map<String, FontResource> by lazy {
    // The map is filled only inside this initializer and is exposed as a Map, so callers get a
    // read-only type.
    mutableMapOf<String, FontResource>().also { map ->
        _collectCommonMainFont0Resources(map)
    }
}
