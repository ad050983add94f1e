/*
 * Tests PrintSession, StatusBarrier, pacing, retry and StatusPoller. Ordering and barrier queries
 * are checked against a StandInPrinter over TCP. Retries, failure results, fallback pacing and
 * polling use ScriptedTransport, a fake whose write attempts fail by number and whose reads replay
 * a queue. Delay arithmetic is checked directly.
 */
package dev.escpos.session

import dev.escpos.StandInPrinter
import dev.escpos.core.EscPos
import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.StatusQueryTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import dev.escpos.transport.tcp.TcpTransport
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** A transport whose write calls numbered in [failingWrites] fail and whose reads give [replies] in turn. */
private class ScriptedTransport(
    private val failingWrites: Set<Int> = emptySet(),
    private val replies: ArrayDeque<ByteArray> = ArrayDeque(),
    private val readError: Exception? = null,
) : StatusQueryTransport {
    /**
     * Only writes that succeeded are recorded, so failed attempts never show up here.
     */
    val writes = mutableListOf<ByteArray>()
    /**
     * Counts every write attempt from 0, failed ones included, so failingWrites numbers attempts
     * rather than chunks.
     */
    private var calls = 0
    /**
     * One instance for every failure, so a test can check that the result carries this exact
     * cause.
     */
    val error = TransportIOException("cable pulled")
    override val state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val availability = TransportAvailability.Available
    override suspend fun connect() { state.value = ConnectionState.Connected }
    override suspend fun write(bytes: ByteArray) {
        // The count is checked before it is incremented, so the first write is attempt 0.
        if (calls++ in failingWrites) {
            state.value = ConnectionState.Failed("write failed", error)
            throw error
        }
        writes += bytes
    }
    override suspend fun flush() {}
    override suspend fun close() { state.value = ConnectionState.Disconnected }
    /**
     * A read error wins over the queued replies; once the queue is empty, each read gives an empty
     * array.
     */
    override suspend fun read(timeoutMillis: Long, maxBytes: Int): ByteArray =
        readError?.let { throw it } ?: replies.removeFirstOrNull() ?: ByteArray(0)
}

class PrintSessionTest {
    /**
     * Six 3-byte ESC J chunks, each with its own n, so their order shows in the output.
     */
    private val chunks = List(6) { i -> byteArrayOf(0x1B, 0x4A, i.toByte()) }
    /**
     * Three attempts per chunk with a 1 ms delay, so retry tests run quickly.
     */
    private val quickRetry = RetryPolicy(maxAttempts = 3, initialDelay = 1.milliseconds)

    @Test
    fun `chunks reach the printer in order, a status query after every second one`() = runBlocking<Unit> {
        StandInPrinter().use { printer ->
            val barrier = StatusBarrier(EscPos.RealtimeStatus.OFFLINE, everyNChunks = 2)
            val session = PrintSession(TcpTransport("localhost", printer.port), statusBarrier = barrier)
            assertEquals(PrintResult.Success, session.print(chunks.asSequence()))
            // A query after every second chunk means six chunks send three OFFLINE queries.
            val expected = chunks.chunked(2).flatMap { it + EscPos.RealtimeStatus.OFFLINE }
                .reduce(ByteArray::plus)
            assertArrayEquals(expected, printer.received(expected.size))
        }
    }

    @Test
    fun `a failed write is retried and one that keeps failing ends the job`() = runBlocking<Unit> {
        // Attempts 0 and 1 both fail on chunk 0, and attempt 2 succeeds within the three allowed.
        val flaky = ScriptedTransport(failingWrites = setOf(0, 1))
        assertEquals(PrintResult.Success, PrintSession(flaky, retryPolicy = quickRetry).print(chunks.asSequence()))
        assertEquals(chunks.map { it.toList() }, flaky.writes.map { it.toList() })

        // Attempt 0 delivers chunk 0, then attempts 1 to 3 are chunk 1's three tries.
        val broken = ScriptedTransport(failingWrites = setOf(1, 2, 3))
        val result = PrintSession(broken, retryPolicy = quickRetry).print(chunks.asSequence())
        // the first chunk goes, the second fails three times
        val failure = result as PrintResult.Failure
        assertEquals(1, failure.chunkIndex)
        assertEquals(3, failure.attempts)
        assertSame(broken.error, failure.cause)
        // The job stops at the failing chunk, so no later chunk is written.
        assertEquals(1, broken.writes.size)
    }

    @Test
    fun `a barrier without a reply falls back to its pacing`() = runBlocking<Unit> {
        val paced = mutableListOf<Int>()
        // Records each index it is asked to pace and waits zero time.
        val fallback = PacingPolicy { index, _ -> paced += index; Duration.ZERO }
        val barrier = StatusBarrier(EscPos.RealtimeStatus.PAPER, everyNChunks = 3, fallback = fallback)
        // Only one reply is queued; every later read gets an empty array.
        val transport = ScriptedTransport(replies = ArrayDeque(listOf(byteArrayOf(0x12))))
        PrintSession(transport, statusBarrier = barrier).print(chunks.asSequence())
        // chunk 2 is answered, chunk 5's query gets no reply; the others are paced as they go
        assertEquals(listOf(0, 1, 3, 4, 5), paced)
        // Six chunks plus two queries make 8 writes.
        assertEquals(8, transport.writes.size)
        // The first query follows chunks 0 to 2, at write index 3.
        assertArrayEquals(EscPos.RealtimeStatus.PAPER, transport.writes[3])
    }

    @Test
    fun `pacing and retry delays`() {
        // 24 dot rows at 120 dots per second take 0.2 s.
        assertEquals(200.milliseconds, TimedPacing(dotsPerSecond = 120.0).delayFor(0, 24))
        assertEquals(Duration.ZERO, PacingPolicy.None.delayFor(3, 24))
        val retry = RetryPolicy()
        // The default delay starts at 200 ms and doubles with each attempt.
        assertEquals(listOf(200L, 400L, 800L), (1..3).map { retry.delayForAttempt(it).inWholeMilliseconds })
        // Attempt 10 would give 200 × 2^9 ms, but the delay is capped at 5 s.
        assertEquals(5_000.milliseconds, retry.delayForAttempt(10))
    }

    @Test
    fun `the poller skips empty replies, and a failed read gives an empty one`() = runBlocking<Unit> {
        // Empty replies are dropped, so the two data replies are the first two values emitted;
        // take(2) then ends the flow.
        val replies = ArrayDeque(listOf(ByteArray(0), byteArrayOf(0x12), ByteArray(0), byteArrayOf(0x16)))
        val poller = StatusPoller(ScriptedTransport(replies = replies), EscPos.RealtimeStatus.OFFLINE, intervalMillis = 0)
        assertEquals(listOf(listOf<Byte>(0x12), listOf<Byte>(0x16)), poller.poll().take(2).toList().map { it.toList() })

        val deaf = ScriptedTransport(readError = TransportIOException("no reply"))
        // A failed read yields an empty reply instead of throwing.
        assertArrayEquals(ByteArray(0), StatusPoller(deaf, EscPos.RealtimeStatus.OFFLINE).queryOnce())
        // The query was still written once before the read failed.
        assertArrayEquals(EscPos.RealtimeStatus.OFFLINE, deaf.writes.single())
    }
}
