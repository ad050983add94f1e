package dev.escpos.render

/** Layout engine output: positioned blocks in content-coordinate space (top-origin, y in dots). */
internal class LaidOut(
    val placed: List<Placed>,
    val totalHeight: Int,
)
