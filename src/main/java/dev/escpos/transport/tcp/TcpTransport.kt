package dev.escpos.transport.tcp

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.StatusQueryTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Raw-socket transport. A thin [PrinterTransport]/[StatusQueryTransport]
 * over one Ktor socket; a host:port is the whole connection.
 *
 * - [connect]: opens the Ktor selector manager and connects to host:port,
 *   bounded by the connect timeout. Network errors and the connect timeout are
 *   mapped to [ConnectionState.Failed] and a thrown [TransportIOException].
 * - [write] / [flush]: one outbound socket channel without auto-flush; written
 *   bytes are only flushed on an explicit [flush] call.
 * - [read]: reads whatever is available, so a short (even single-byte) reply
 *   returns without waiting for [read]'s full size; bounded by a timeout.
 * - [close]: idempotent.
 *
 * No per-call retry here.
 */
class TcpTransport(
    private val host: String,
    private val port: Int = ESCPOS_RAW_PORT,
    private val connectTimeoutMillis: Long = DEFAULT_CONNECT_TIMEOUT_MILLIS,
) : PrinterTransport, StatusQueryTransport {

    override val availability: TransportAvailability = TransportAvailability.Available

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var selectorManager: SelectorManager? = null
    private var socket: Socket? = null
    private var writeChannel: ByteWriteChannel? = null
    private var readChannel: ByteReadChannel? = null

    override suspend fun connect() {
        _state.value = ConnectionState.Connecting
        // A fresh selector per connect; connecting again without close replaces the stored one
        // without closing it.
        val manager = SelectorManager()
        try {
            // Convert an unreachable/slow host's connect timeout into a thrown
            // exception *and* the same Failed terminal state.
            val opened =
                withTimeout(connectTimeoutMillis) {
                    aSocket(manager).tcp().connect(host, port)
                }
            // Fields are assigned only after the connect succeeds, so a failed connect leaves no
            // half-set socket behind.
            selectorManager = manager
            socket = opened
            // With autoFlush off, bytes from several write calls are batched until flush; callers
            // that never flush may send nothing.
            writeChannel = opened.openWriteChannel(autoFlush = false)
            readChannel = opened.openReadChannel()
            _state.value = ConnectionState.Connected
        } catch (cancelled: CancellationException) {
            // The manager is only stored on success, so every failure path must close the local
            // one here or it leaks.
            manager.close()
            val timedOut = cancelled is TimeoutCancellationException
            val message =
                if (timedOut) {
                    "connect to $host:$port timed out after ${connectTimeoutMillis}ms"
                } else {
                    "connect to $host:$port cancelled"
                }
            _state.value = ConnectionState.Failed(message, cancelled)
            if (timedOut) {
                throw TransportIOException(message, cause = cancelled)
            }
            throw cancelled
        } catch (t: Exception) {
            manager.close()
            val message = "failed to connect to $host:$port"
            _state.value = ConnectionState.Failed(message, t)
            throw TransportIOException(message, cause = t)
        }
    }

    override suspend fun write(bytes: ByteArray) {
        val channel = writeChannel
        // Write requires both a channel and the Connected state, so any Failed state from an
        // earlier write or flush blocks later writes until a new connect.
        check(channel != null && _state.value == ConnectionState.Connected) { "write called while not connected" }
        try {
            channel.writeFully(bytes)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            val message = "write to $host:$port failed"
            _state.value = ConnectionState.Failed(message, t)
            throw TransportIOException(message, cause = t)
        }
    }

    override suspend fun flush() {
        // Flushing with no open channel is a silent no-op rather than an error, unlike write and
        // read.
        val channel = writeChannel ?: return
        try {
            channel.flush()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            val message = "flush to $host:$port failed"
            _state.value = ConnectionState.Failed(message, t)
            throw TransportIOException(message, cause = t)
        }
    }

    override suspend fun read(timeoutMillis: Long, maxBytes: Int): ByteArray {
        val channel = readChannel
        check(channel != null && _state.value == ConnectionState.Connected) { "read called while not connected" }
        // maxBytes must be non-negative, since ByteArray rejects a negative size.
        val buffer = ByteArray(maxBytes)
        // `readAvailable` completes once any bytes arrive, so a short reply
        // doesn't wait for the whole buffer to fill.
        val read =
            try {
                withTimeoutOrNull(timeoutMillis) {
                    channel.readAvailable(buffer, 0, maxBytes)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Exception) {
                // Read errors are not surfaced and do not change state; they look the same as a
                // timeout, an empty array.
                null
            }
        // A result of -1 (channel closed) or 0 also yields an empty array. Example: maxBytes 16
        // and a 1-byte status reply returns a 1-byte copy, not 16 bytes.
        return if (read == null || read <= 0) ByteArray(0) else buffer.copyOf(read)
    }

    override suspend fun close() {
        val s = socket
        val manager = selectorManager
        // Fields are cleared before closing, so a second close finds nulls and only resets the
        // state.
        writeChannel = null
        readChannel = null
        socket = null
        selectorManager = null
        // close() is best-effort teardown: closing an already-dead socket may
        // throw, so failures are swallowed and the transport always reaches the
        // Disconnected state below.
        runCatching {
            if (s != null && !s.isClosed) s.close()
        }
        runCatching { manager?.close() }
        _state.value = ConnectionState.Disconnected
    }

    private companion object {
        /** Default connect bound, so a dead host fails fast rather than parking [connect]. */
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS: Long = 5_000L
    }
}

/** The port a raw-TCP ESC/POS print server listens on. */
const val ESCPOS_RAW_PORT: Int = 9100
