/*
 * Wraps one jSerialComm port, opened at the given baud rate with 8 data bits, one stop bit and no
 * parity, and publishes its lifecycle through state. connect must succeed before write, which
 * checks both the held port and the Connected state. A failed write moves state to Failed, so
 * later writes are refused until connect runs again. close drops the port reference, closes the
 * port while ignoring errors, and reports Disconnected. Blocking port calls run on Dispatchers.IO,
 * and cancellation is rethrown without being recorded as a failure.
 */
package dev.escpos.transport.serial

import com.fazecast.jSerialComm.SerialPort
import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * A serial COM-port transport backed by jSerialComm.
 *
 * @param port identifies the port to open; obtain instances from [serialPorts].
 * @param baudRate the line speed the port is opened with.
 */
public class SerialPortTransport(
    private val port: SerialPortInfo,
    private val baudRate: Int,
) : PrinterTransport {

    override val availability: TransportAvailability = TransportAvailability.Available

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var serialPort: SerialPort? = null

    override suspend fun connect() {
        _state.value = ConnectionState.Connecting
        try {
            withContext(Dispatchers.IO) {
                val sp = SerialPort.getCommPort(port.systemPortName)
                sp.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
                // Writes block for up to WRITE_TIMEOUT_MILLIS (5 s). The read timeout stays at 0
                // because this transport only writes.
                sp.setComPortTimeouts(
                    SerialPort.TIMEOUT_WRITE_BLOCKING,
                    0,
                    WRITE_TIMEOUT_MILLIS,
                )
                if (!sp.openPort()) {
                    throw TransportIOException("failed to open serial port ${port.systemPortName}")
                }
                // Set only after openPort succeeds, so a failed connect leaves this field
                // unchanged.
                serialPort = sp
            }
            _state.value = ConnectionState.Connected
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            val message = ex.message ?: "failed to connect to serial port ${port.systemPortName}"
            _state.value = ConnectionState.Failed(message, ex)
            // An existing TransportIOException is rethrown as is. Any other exception is wrapped,
            // using the same message that was recorded in Failed.
            throw if (ex is TransportIOException) ex else TransportIOException(message, ex)
        }
    }

    override suspend fun write(bytes: ByteArray) {
        val sp = serialPort
        if (sp == null || _state.value != ConnectionState.Connected) {
            throw IllegalStateException("write called while not connected")
        }
        try {
            withContext(Dispatchers.IO) {
                val written = sp.writeBytes(bytes, bytes.size)
                // A short count is treated as a failure, for example 40 of 64 bytes written.
                if (written != bytes.size) {
                    throw TransportIOException(
                        "wrote $written of ${bytes.size} bytes " +
                            "to serial port ${port.systemPortName}",
                    )
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            val message = "write to serial port ${port.systemPortName} failed"
            _state.value = ConnectionState.Failed(message, ex)
            throw if (ex is TransportIOException) ex else TransportIOException(message, ex)
        }
    }

    override suspend fun flush() {
        // Nothing to flush: each write is handed straight to the port.
    }

    override suspend fun close() {
        val sp = serialPort
        // Cleared before closing, so write fails fast even if closePort throws.
        serialPort = null
        withContext(Dispatchers.IO) {
            runCatching { sp?.closePort() }
        }
        _state.value = ConnectionState.Disconnected
    }

    private companion object {
        const val WRITE_TIMEOUT_MILLIS: Int = 5_000
    }
}
