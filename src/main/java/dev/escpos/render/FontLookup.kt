package dev.escpos.render

import androidx.compose.ui.text.font.FontFamily

/** Maps a style's `fontFamilyId` to a concrete Compose [FontFamily]. The [Default] lookup
 *  ignores the id and always returns [FontFamily.Default]. */
fun interface FontLookup {
    fun resolve(fontFamilyId: String?): FontFamily

    companion object {
        /**
         * Uses the platform font for every id, including null.
         */
        val Default: FontLookup = FontLookup { FontFamily.Default }
    }
}
