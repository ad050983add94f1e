package dev.escpos.session

import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Configurable retry policy with exponential backoff.
 *
 * After a failure, the delay before retry N is:
 * `initialDelay * backoffMultiplier^(N-1)`, capped at [maxDelay].
 *
 * ## Example: defaults (3 attempts, 200ms × 2^n, cap 5s)
 * ```
 * val policy = RetryPolicy()
 * // delayForAttempt(1) = 200ms
 * // delayForAttempt(2) = 400ms
 * // delayForAttempt(3) = 800ms
 * ```
 *
 * ## Example: no retries
 * ```
 * val policy = RetryPolicy.None
 * // maxAttempts = 1 (execute once, surface failures immediately)
 * ```
 *
 * @property maxAttempts Total number of attempts (1 = no retry, 3 = first + 2 retries). Must be >= 1.
 * @property initialDelay Delay before the first retry. Must be non-negative.
 * @property backoffMultiplier Multiplier for exponential backoff. Must be >= 1.0.
 * @property maxDelay Upper bound on any single retry delay.
 */
data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialDelay: Duration = 200.toDuration(DurationUnit.MILLISECONDS),
    val backoffMultiplier: Double = 2.0,
    val maxDelay: Duration = 5000.toDuration(DurationUnit.MILLISECONDS),
) {
    init {
        // A policy that never attempts the operation would mean it can never run, so zero and
        // negative counts are rejected at construction.
        require(maxAttempts >= 1) { "maxAttempts must be at least 1, was $maxAttempts" }
        require(!initialDelay.isNegative()) { "initialDelay must not be negative, was $initialDelay" }
        // A multiplier below 1.0 would shrink delays on later attempts; exactly 1.0 gives a
        // constant delay.
        require(backoffMultiplier >= 1.0) { "backoffMultiplier must be at least 1.0, was $backoffMultiplier" }
    }

    /**
     * Delay before the given retry (1-based).
     * Capped at [maxDelay].
     */
    fun delayForAttempt(attempt: Int): Duration {
        // With attempt = 4 and the defaults, this is 200ms * 2^3 = 1600ms. For attempt 1 the
        // exponent is 0, so the result is initialDelay unchanged.
        val scaled = initialDelay * backoffMultiplier.pow(attempt - 1)
        // A maxDelay below initialDelay caps every retry at maxDelay, because it is not checked
        // against initialDelay.
        return if (scaled > maxDelay) maxDelay else scaled
    }

    companion object {
        /**
         * No retries. The operation is attempted exactly once.
         * Failures surface immediately without delay.
         */
        val None: RetryPolicy = RetryPolicy(
            maxAttempts = 1,
        )
    }
}
