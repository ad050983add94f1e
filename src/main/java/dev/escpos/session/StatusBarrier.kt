package dev.escpos.session

/**
 * Interleaved status barriers for [PrintSession.print].
 *
 * When attached to a print session, the session periodically queries the printer's
 * real-time status and waits for its reply before sending the next chunk.
 *
 * When the status poll fails, the write falls back to [fallback] pacing
 * (for example [TimedPacing]).
 *
 * ## Example: poll DLE EOT every 4 chunks
 * ```
 * val barrier = StatusBarrier(
 *     query = EscPos.RealtimeStatus.OFFLINE,
 *     everyNChunks = 4,
 * )
 * PrintSession(transport, statusBarrier = barrier).print(chunks)
 * ```
 *
 * @property query Status query payload (e.g., [EscPos.RealtimeStatus.OFFLINE]).
 * @property everyNChunks Query the printer after every N chunks. Default 4.
 * @property replyTimeoutMillis Max time to wait for the status reply. Default 1000ms.
 * @property fallback Pacing fallback when status polling fails.
 */
class StatusBarrier(
    val query: ByteArray,
    val everyNChunks: Int = 4,
    val replyTimeoutMillis: Long = 1000L,
    val fallback: PacingPolicy = PacingPolicy.None,
) {
    init {
        // Zero would make the modulo below divide by zero, so at least one chunk must pass between
        // barriers.
        require(everyNChunks >= 1) { "everyNChunks must be at least 1, was $everyNChunks" }
        require(replyTimeoutMillis >= 0) { "replyTimeoutMillis must not be negative, was $replyTimeoutMillis" }
        // An empty query would send nothing, and the printer would have nothing to answer.
        require(query.isNotEmpty()) { "query must not be empty" }
    }

    /** Whether a barrier should follow the chunk at [chunkIndex] (0-based). */
    fun isBarrierAfter(chunkIndex: Int): Boolean = (chunkIndex + 1) % everyNChunks == 0
}
