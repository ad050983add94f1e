package dev.escpos.core

/**
 * Hány pontnyi hely jusson az oszlopnak.
 *
 * - **Flex(weight)** — a maradék keret `weight` súllyal arányolva kapja.
 * - **Fixed(n)** — pontosan n pont.
 * - **Content** — a tartalom legszélesebb cellájáig tágul (rövid
 *   oszlopokra, pl. ár, mennyiség).
 */
public sealed interface ColWidth {
    /**
     * The weight counts only relative to the other Flex columns; if all weights are zero, each
     * gets the minimum width.
     */
    public data class Flex(val weight: Float) : ColWidth

    public data class Fixed(val dots: Int) : ColWidth

    public data object Content : ColWidth
}

/** Rugalmas oszlop — súly arányában. */
public fun flex(
    weight: Float = 1f,
    align: TextAlign = TextAlign.Start,
    style: TextStyle? = null,
    nowrap: Boolean = false,
): Col = Col(
    width = ColWidth.Flex(weight),
    align = align,
    overflow = if (nowrap) Overflow.Ellipsis else Overflow.Wrap,
    style = style,
    nowrap = nowrap,
)

/** Fix szélességű oszlop, pontokban megadva. */
public fun fixed(
    dots: Int,
    align: TextAlign = TextAlign.Start,
    style: TextStyle? = null,
): Col = Col(
    width = ColWidth.Fixed(dots),
    align = align,
    overflow = Overflow.Ellipsis,
    style = style,
    nowrap = true,
)

/** Tartalmi szélesség (ideális táblázat meny./ár oszlopnak). */
public fun content(
    align: TextAlign = TextAlign.End,
    style: TextStyle? = null,
): Col = Col(
    width = ColWidth.Content,
    align = align,
    overflow = Overflow.Clip,
    style = style,
    nowrap = true,
)
