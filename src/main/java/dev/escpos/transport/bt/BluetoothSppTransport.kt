/*
 * Sends raw bytes to a Bluetooth printer through a serial port that jSerialComm opens by the
 * device address, and can read replies back. connect opens and configures the port, stores it, and
 * publishes Connected on the state flow. write and read both require that stored port and a
 * Connected state. Failures in connect or write publish Failed and surface as
 * TransportIOException. close drops the port and publishes Disconnected.
 */
package dev.escpos.transport.bt

import com.fazecast.jSerialComm.SerialPort

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.StatusQueryTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class BluetoothSppTransport(private val device: BluetoothDeviceInfo) :
    PrinterTransport, StatusQueryTransport {

    override val availability: TransportAvailability = TransportAvailability.Available

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Set only by a successful connect and cleared by close; write and read check it before use.
     */
    private var serialPort: SerialPort? = null

    override suspend fun connect() {
        _state.value = ConnectionState.Connecting
        try {
            withContext(Dispatchers.IO) {
                val port = SerialPort.getCommPort(device.address)
                port.setComPortParameters(
                    BAUD_RATE,
                    8,
                    SerialPort.ONE_STOP_BIT,
                    SerialPort.NO_PARITY,
                )
                // Writes block for up to 5000 ms; read replaces these timeouts on each call.
                port.setComPortTimeouts(
                    SerialPort.TIMEOUT_WRITE_BLOCKING,
                    0,
                    WRITE_TIMEOUT_MILLIS,
                )
                if (!port.openPort()) {
                    throw TransportIOException("failed to open Bluetooth SPP port ${device.address}")
                }
                serialPort = port
            }
            _state.value = ConnectionState.Connected
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = error.message ?: "failed to connect to Bluetooth device ${device.address}"
            _state.value = ConnectionState.Failed(message, error)
            // An existing TransportIOException passes through as is; any other error is wrapped
            // with the message.
            throw error as? TransportIOException ?: TransportIOException(message, error)
        }
    }

    override suspend fun write(bytes: ByteArray) {
        val port = serialPort
        check(port != null && _state.value == ConnectionState.Connected) {
            "write called while not connected"
        }
        try {
            withContext(Dispatchers.IO) {
                val written = port.writeBytes(bytes, bytes.size)
                // A short write, such as 60 of 100 bytes, counts as a failure and marks the
                // transport Failed.
                if (written != bytes.size) {
                    throw TransportIOException(
                        "wrote $written of ${bytes.size} bytes to Bluetooth device ${device.address}",
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = "write to Bluetooth device ${device.address} failed"
            _state.value = ConnectionState.Failed(message, error)
            throw error as? TransportIOException ?: TransportIOException(message, error)
        }
    }

    override suspend fun flush() {
        // Nothing to flush; writes go straight to the port.
    }

    override suspend fun close() {
        val port = serialPort
        // Cleared before closing, so later writes and reads fail the check even if closePort
        // throws, whose errors runCatching discards.
        serialPort = null
        withContext(Dispatchers.IO) { runCatching { port?.closePort() } }
        _state.value = ConnectionState.Disconnected
    }

    override suspend fun read(timeoutMillis: Long, maxBytes: Int): ByteArray {
        val port = serialPort
        check(port != null && _state.value == ConnectionState.Connected) { "read called while not connected" }

        return try {
            withContext(Dispatchers.IO) {
                // Semi-blocking reads return as soon as any bytes arrive or the timeout ends; a
                // negative timeout becomes 0 and one above Int.MAX_VALUE is capped to it.
                port.setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_SEMI_BLOCKING or SerialPort.TIMEOUT_WRITE_BLOCKING,
                    timeoutMillis.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
                    WRITE_TIMEOUT_MILLIS,
                )
                val buffer = ByteArray(maxBytes)
                val count = port.inputStream.read(buffer)
                // Trims the buffer to what arrived, e.g. maxBytes 64 with 3 bytes read returns 3
                // bytes; 0 or -1 yields an empty array.
                if (count <= 0) ByteArray(0) else buffer.copyOf(count)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // reads are best-effort; any failure returns an empty array
            ByteArray(0)
        }
    }

    private companion object {
        /**
         * Used with 8 data bits, one stop bit and no parity.
         */
        const val BAUD_RATE: Int = 9600
        const val WRITE_TIMEOUT_MILLIS: Int = 5000
    }
}
