package dev.escpos.session

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Inter-chunk pacing that delays proportional to chunk height, simulating the physical
 * speed of a thermal print mechanism.
 *
 * The pause after each chunk scales with the chunk's height in dot-rows.
 *
 * ```
 * val pacing = TimedPacing(dotsPerSecond = 120.0)
 * PrintSession(transport, pacing).print(chunks)
 * ```
 *
 * At 120 dots/sec, a 256-dot chunk is paused for ~2.1 seconds.
 *
 * @param dotsPerSecond The printer's mechanical feed rate in dot-rows per second.
 *   Must be positive.
 */
class TimedPacing(private val dotsPerSecond: Double) : PacingPolicy {
    init {
        // Zero would divide by zero below, and a negative rate would produce negative delays.
        require(dotsPerSecond > 0) { "dotsPerSecond must be positive, was $dotsPerSecond" }
    }

    /**
     * The delay is chunkHeightDots / dotsPerSecond seconds. For example, 256 / 120.0 ≈ 2.133s, and
     * 24 / 120.0 = 0.2s.
     */
    override fun delayFor(chunkIndex: Int, chunkHeightDots: Int): Duration =
        (chunkHeightDots.toDouble() / dotsPerSecond).toDuration(DurationUnit.SECONDS)
}
