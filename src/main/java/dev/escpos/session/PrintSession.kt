package dev.escpos.session

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.StatusQueryTransport
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Drives a print job to a running [PrinterTransport].
 *
 * # Pacing and backpressure
 *
 * The pacing model has two paths.
 *
 * - **Blind pacing** (default, [PacingPolicy.None]): no awareness of how much the printer
 *   has buffered. Pick your own policy via [pacing].
 *   When you don't pass [statusBarrier], every chunk goes through this path.
 * - **Status-round-trip pacing**. When [statusBarrier] is set AND <code>transport</code>
 *   implements [StatusQueryTransport]: at chunk boundaries the [StatusBarrier.isBarrierAfter]
 *   predicate selects, the session writes [StatusBarrier.query] and blocks until the
 *   reply arrives or [StatusBarrier.replyTimeoutMillis] elapses. Only then does it move on.
 *
 *   When barrier replies fail (timeout, transport errors, empty reply) the
 *   session falls back to [StatusBarrier.fallback] for that chunk.
 *
 * @property transport The sink. It is connected first if not already in [ConnectionState.Connected].
 * @property pacing Inter-chunk pause policy used when no [statusBarrier] is set.
 *   Defaults to [PacingPolicy.None].
 * @property chunkHeightDots Raster rows per chunk, used to decide how much [pacing]
 *   should wait per chunk.
 * @property retryPolicy Per-chunk retry policy for transient I/O errors.
 * @property statusBarrier Optional closed-loop pacing. Default `null`.
 */
public class PrintSession(
    private val transport: PrinterTransport,
    private val pacing: PacingPolicy = PacingPolicy.None,
    private val chunkHeightDots: Int = DEFAULT_CHUNK_HEIGHT_DOTS,
    private val retryPolicy: RetryPolicy = RetryPolicy(),
    private val statusBarrier: StatusBarrier? = null,
) {

    /**
     * Write each chunk to the transport in order, retrying transient failures
     * according to [retryPolicy].
     *
     * Returns [PrintResult.Success] after the last chunk is flushed, or
     * [PrintResult.Failure] with the originating throwable and the chunk's
     * attempt count if a chunk failed permanently.
     */
    public suspend fun print(job: Sequence<ByteArray>): PrintResult {
        if (transport.state.value != ConnectionState.Connected) {
            transport.connect()
        }

        var chunkIndex = 0
        for (chunk in job) {
            // The first failed chunk ends the job; later chunks are never sent, and the result
            // carries this chunk's index.
            val failure = writeWithRetry(chunk, chunkIndex)
            if (failure != null) return failure
            // Pacing runs only after a successful flush, including after the last chunk.
            waitAfterChunk(chunkIndex)
            chunkIndex++
        }
        return PrintResult.Success
    }

    private suspend fun writeWithRetry(chunk: ByteArray, chunkIndex: Int): PrintResult.Failure? {
        var attempt = 1
        while (true) {
            try {
                // Reconnect before every attempt, since a failed write may have dropped the
                // connection that the retry depends on.
                if (transport.state.value != ConnectionState.Connected) transport.connect()
                transport.write(chunk)
                transport.flush()
                return null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // attempt counts from 1, so maxAttempts is the total number of writes tried,
                // including the first; with maxAttempts 3 a chunk fails after the third error.
                if (attempt >= retryPolicy.maxAttempts) {
                    return PrintResult.Failure(chunkIndex, attempt, e)
                }
                delay(retryPolicy.delayForAttempt(attempt))
                attempt++
            }
        }
    }

    /**
     * Apply the right pacing strategy after [chunkIndex] has been flushed.
     *
     * - **Blind path**. No barrier wired: delegate to [pacing]. Barrier wired but
     *   not firing on this chunk: delegate to [StatusBarrier.fallback].
     * - **Barrier path**. Write the [StatusBarrier.query] and read the reply with
     *   a [StatusBarrier.replyTimeoutMillis]-millis timeout. On any failure
     *   (timeout, transport error, empty reply) fall back to
     *   [StatusBarrier.fallback].
     */
    private suspend fun waitAfterChunk(chunkIndex: Int) {
        val barrier = statusBarrier
        val policy = when {
            barrier == null -> pacing
            // A barrier is only usable when the transport can read replies; otherwise every chunk
            // is paced by the fallback, never by pacing.
            transport !is StatusQueryTransport -> barrier.fallback
            !barrier.isBarrierAfter(chunkIndex) -> barrier.fallback
            else -> {
                // A non-empty reply means the printer has caught up, so no time-based wait
                // follows; any failed round trip drops through to the fallback delay for this
                // chunk.
                if (sendBarrierAndAwaitReply(transport, barrier)) return
                barrier.fallback
            }
        }
        val wait = policy.delayFor(chunkIndex, chunkHeightDots)
        // A zero or negative wait skips the delay call.
        if (wait > Duration.ZERO) delay(wait)
    }

    /**
     * Write the barrier's query bytes, then read back the reply with a strict
     * timeout. Return true only if the transport answered with a non-empty reply.
     *
     * Every exception other than [CancellationException] is swallowed and
     * reported as false, so the caller falls back to the time-based policy.
     */
    private suspend fun sendBarrierAndAwaitReply(
        transport: StatusQueryTransport,
        barrier: StatusBarrier,
    ): Boolean = try {
        transport.write(barrier.query)
        transport.flush()
        val reply = transport.read(barrier.replyTimeoutMillis)
        reply.isNotEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    private companion object {
        /**
         * One chunk is 24 raster rows unless the caller chooses another height.
         */
        const val DEFAULT_CHUNK_HEIGHT_DOTS = 24
    }
}
