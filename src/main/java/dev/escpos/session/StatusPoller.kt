package dev.escpos.session

import dev.escpos.transport.api.StatusQueryTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Periodic background poller: sends a status query and collects replies at a fixed
 * interval, emitted as a cold [Flow] of byte arrays.
 *
 * Runs independently of print operations; useful for surfacing printer state to UI
 * outside of print-time barriers.
 *
 * ## Example: monitor printer status every 5 seconds
 * ```
 * val poller = StatusPoller(
 *     transport = tcpTransport,
 *     query = EscPos.RealtimeStatus.PAPER,
 *     intervalMillis = 5000,
 * )
 *
 * poller.poll().collect { replyBytes ->
 *     val status = PrinterStatus.fromOfflineAndPaperBytes(0, replyBytes[0])
 *     if (status.paperOut) showPaperOutWarning()
 * }
 * ```
 *
 * ## Example: one-shot status check
 * ```
 * val reply = poller.queryOnce()
 * if (reply.isNotEmpty()) {
 *     val status = PrinterStatus.fromOfflineAndPaperBytes(0, reply[0])
 * }
 * ```
 *
 * @param transport The connected transport to query (must implement [StatusQueryTransport]).
 * @param query Status query payload (e.g., [EscPos.RealtimeStatus.PAPER]).
 * @param intervalMillis Time between queries. Default 5000ms.
 * @param replyTimeoutMillis Max time to wait for each status reply. Default 1000ms.
 */
class StatusPoller(
    private val transport: StatusQueryTransport,
    private val query: ByteArray,
    private val intervalMillis: Long = 5000L,
    private val replyTimeoutMillis: Long = 1000L,
) {
    init {
        // An empty query would make the printer send no reply, so every poll would yield nothing.
        require(query.isNotEmpty()) { "query must not be empty" }
        require(intervalMillis >= 0) { "intervalMillis must not be negative, was $intervalMillis" }
    }

    /**
     * Returns a cold [Flow] that periodically queries the printer and emits the reply
     * bytes. Each emission is the raw reply from one status query; empty emissions are
     * silently skipped. Cancel the collecting coroutine to stop polling.
     */
    fun poll(): Flow<ByteArray> = flow {
        // This loop runs until the collector is cancelled. delay() is the point where the
        // cancellation is seen.
        while (true) {
            val reply = queryOnce()
            // A failed or timed-out read returns an empty array. Skipping it means collectors
            // never see an empty reply.
            if (reply.isNotEmpty()) {
                emit(reply)
            }
            // With intervalMillis = 0 the polls run back to back, but delay(0) still yields to
            // other coroutines.
            delay(intervalMillis)
        }
    }

    /**
     * Perform a single status query. Returns the reply bytes, or an empty
     * [ByteArray] if reading the reply fails. Failures while writing or flushing
     * the query propagate to the caller.
     */
    suspend fun queryOnce(): ByteArray {
        // Write and flush are outside the try, so a broken connection surfaces as an exception
        // rather than an empty reply.
        transport.write(query)
        transport.flush()
        try {
            return transport.read(replyTimeoutMillis)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so stopping the collector is
            // never swallowed as an empty reply.
            throw e
        } catch (_: Exception) {
            return ByteArray(0)
        }
    }
}
