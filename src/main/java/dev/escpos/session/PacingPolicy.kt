package dev.escpos.session

import kotlin.time.Duration

/**
 * Decides the delay between transmitted chunks, given each chunk's index and height.
 */
public fun interface PacingPolicy {
    /**
     * Implementations see only the chunk's index and height, so any delay must be computed from
     * those two values.
     */
    public fun delayFor(chunkIndex: Int, chunkHeightDots: Int): Duration

    public companion object {
        /** No delay between chunks. */
        public val None: PacingPolicy = PacingPolicy { _, _ -> Duration.ZERO }
    }
}
