package dev.escpos.session

/**
 * Outcome of a print run — one of exactly two variants.
 */
public sealed interface PrintResult {
    /** Every chunk was transmitted. */
    public data object Success : PrintResult

    /**
     * The print run failed at a chunk.
     *
     * @param chunkIndex the failing chunk's position.
     * @param attempts how many sends were made for this chunk before giving up.
     * @param cause the error that caused the failure.
     */
    public data class Failure(
        val chunkIndex: Int,
        val attempts: Int,
        val cause: Throwable,
    ) : PrintResult
}
