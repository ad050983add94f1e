package dev.escpos.render

import androidx.compose.ui.graphics.drawscope.DrawScope

/** A layout-engine output item: a block placed at content-coordinate y (top-origin) with draw work. */
internal class Placed(
    val y: Int,
    val height: Int,
    val draw: DrawScope.() -> Unit,
)
