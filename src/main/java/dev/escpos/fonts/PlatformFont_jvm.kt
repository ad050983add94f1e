package dev.escpos.fonts

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/** JVM: builds the font from its raw bytes with the platform `Font` factory. */
internal suspend fun platformFont(
    identity: String,
    data: ByteArray,
    weight: FontWeight,
    style: FontStyle,
    variationSettings: FontVariation.Settings,
): Font = androidx.compose.ui.text.platform.Font(identity, data, weight, style, variationSettings)
