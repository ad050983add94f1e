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
