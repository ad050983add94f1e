/*
 * Resolves a host print service by name in connect, collects bytes in memory through write, and
 * sends everything collected as one javax.print job on flush. The state moves from Disconnected to
 * Connecting to Connected, or to Failed on a lookup or spooler error, and close sets it back to
 * Disconnected. connect must succeed first, since write and flush check for Connected and throw
 * IllegalStateException otherwise.
 */
package dev.escpos.transport.spooler

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import javax.print.DocFlavor
import javax.print.PrintException
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * JVM spooler transport: sends a job to a host-installed print service via
 * `javax.print`.
 *
 * One [flush] = one print job, [write] buffers bytes without touching the spooler, [flush] with an
 * empty buffer is a no-op, and a spooler rejection is a [TransportIOException].
 */
public class SpoolerTransport(private val printer: SpoolerPrinterInfo) : PrinterTransport {

    override val availability: TransportAvailability = TransportAvailability.Available

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var printService: PrintService? = null
    private val buffer = ByteArrayOutputStream()

    override suspend fun connect() {
        _state.value = ConnectionState.Connecting
        try {
            // Only services that accept FLAVOR are searched, and the first one whose name matches
            // exactly is used.
            val service = PrintServiceLookup
                .lookupPrintServices(FLAVOR, null)
                .firstOrNull { it.name == printer.name }
                ?: throw TransportIOException("no print service named '${printer.name}' found")
            printService = service
            _state.value = ConnectionState.Connected
        } catch (e: Exception) {
            val message = e.message ?: "failed to resolve print service '${printer.name}'"
            _state.value = ConnectionState.Failed(message, e)
            // A TransportIOException from the lookup is rethrown as is, and any other exception is
            // wrapped, so callers only need to catch TransportIOException.
            throw if (e is TransportIOException) e else TransportIOException(message, e)
        }
    }

    override suspend fun write(bytes: ByteArray) {
        check(_state.value == ConnectionState.Connected) { "write called while not connected" }
        buffer.write(bytes)
    }

    override suspend fun flush() {
        val service = printService
        check(service != null && _state.value == ConnectionState.Connected) {
            "flush called while not connected"
        }
        // Returns before any job is created, so calling flush twice in a row sends only one job.
        if (buffer.size() == 0) return
        val data = buffer.toByteArray()
        // The buffer is cleared before printing, so bytes from a failed job are dropped and not
        // sent again by the next flush.
        buffer.reset()
        try {
            // Creating and printing the job can block on the host, so it runs on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                val job = service.createPrintJob()
                val doc = SimpleDoc(data, FLAVOR, null)
                job.print(doc, HashPrintRequestAttributeSet())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PrintException) {
            val message = "spooler job to '${printer.name}' failed"
            _state.value = ConnectionState.Failed(message, e)
            throw TransportIOException(message, e)
        }
    }

    override suspend fun close() {
        // With the service cleared, flush fails its check until connect runs again.
        printService = null
        buffer.reset()
        _state.value = ConnectionState.Disconnected
    }

    private companion object {
        val FLAVOR: DocFlavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
    }
}
