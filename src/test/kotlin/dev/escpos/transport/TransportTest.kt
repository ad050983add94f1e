/*
 * Drives each transport over a real channel. TCP goes to a StandInPrinter, serial and Bluetooth
 * SPP go through a socat pseudo-terminal pair, and the spooler goes through a CUPS queue. Each one
 * connects, writes the rendered sample receipt and flushes, and the printer must keep exactly
 * those bytes. TCP and Bluetooth also write a status query and read the reply that matches the
 * flag the printer was started with. Connecting to a closed port, a USB device that is not present
 * or an unknown queue must throw TransportIOException.
 */
package dev.escpos.transport

import dev.escpos.PtyPair
import dev.escpos.StandInPrinter
import dev.escpos.core.EscPos
import dev.escpos.freePort
import dev.escpos.render.RenderConfig
import dev.escpos.render.renderer
import dev.escpos.render.sampleReceipt
import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportIOException
import dev.escpos.transport.bt.BluetoothDeviceInfo
import dev.escpos.transport.bt.BluetoothSppTransport
import dev.escpos.transport.serial.SerialPortInfo
import dev.escpos.transport.serial.SerialPortTransport
import dev.escpos.transport.serial.serialPorts
import dev.escpos.transport.spooler.SpoolerPrinterInfo
import dev.escpos.transport.spooler.SpoolerTransport
import dev.escpos.transport.spooler.spoolerPrinters
import dev.escpos.transport.tcp.TcpTransport
import dev.escpos.transport.usb.UsbDeviceInfo
import dev.escpos.transport.usb.UsbPrinterTransport
import dev.escpos.transport.usb.usbPrinterDevices
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransportTest {
    /**
     * Rendered once at 384 dots and joined into one array, so the printer's bytes can be compared
     * whole.
     */
    private val receipt = renderer(RenderConfig(dotWidth = 384)).render(sampleReceipt()).reduce(ByteArray::plus)

    private suspend fun send(transport: PrinterTransport) {
        // Connect must leave the state Connected before anything is written.
        transport.connect()
        assertEquals(ConnectionState.Connected, transport.state.value)
        transport.write(receipt)
        transport.flush()
    }

    @Test
    fun tcp() = runBlocking<Unit> {
        StandInPrinter("--cover-open").use { printer ->
            val tcp = TcpTransport("localhost", printer.port)
            send(tcp)
            tcp.write(EscPos.RealtimeStatus.OFFLINE)
            tcp.flush()
            // The printer was started with --cover-open, so its OFFLINE reply is 0x16, which
            // CoreRulesTest decodes as coverOpen.
            assertArrayEquals(byteArrayOf(0x16), tcp.read(2_000))
            tcp.close()
            assertEquals(ConnectionState.Disconnected, tcp.state.value)
            // The query bytes are kept after the receipt, 3 bytes more.
            assertArrayEquals(receipt + EscPos.RealtimeStatus.OFFLINE, printer.received(receipt.size + 3))
        }
    }

    @Test
    fun `tcp to a closed port fails`() = runBlocking<Unit> {
        // freePort releases the port after finding it, so nothing listens there and the connection
        // is refused.
        val tcp = TcpTransport("localhost", freePort())
        assertThrows<TransportIOException> { tcp.connect() }
        assertTrue(tcp.state.value is ConnectionState.Failed)
    }

    @Test
    fun serial() = runBlocking<Unit> {
        // all is also true when no serial ports are found.
        assertTrue(serialPorts().all { it.systemPortName.isNotBlank() })
        PtyPair().use { pty ->
            StandInPrinter(serial = pty.b).use { printer ->
                val serial = SerialPortTransport(SerialPortInfo(pty.a, "pty", "pty"), 9600)
                send(serial)
                assertArrayEquals(receipt, printer.received(receipt.size))
                serial.close()
            }
        }
    }

    @Test
    fun bluetooth() = runBlocking<Unit> {
        PtyPair().use { pty ->
            StandInPrinter("--paper-out", serial = pty.b).use { printer ->
                val spp = BluetoothSppTransport(BluetoothDeviceInfo("stand-in", pty.a, bonded = true))
                send(spp)
                spp.write(EscPos.RealtimeStatus.PAPER)
                // The printer was started with --paper-out, so its PAPER reply is 0x72, which
                // CoreRulesTest decodes as paperOut.
                assertArrayEquals(byteArrayOf(0x72), spp.read(2_000))
                spp.close()
                assertArrayEquals(receipt + EscPos.RealtimeStatus.PAPER, printer.received(receipt.size + 3))
            }
        }
    }

    @Test
    fun usb() = runBlocking<Unit> {
        // Describes a device that is not attached, which the next line confirms, so connecting
        // must fail.
        val gone = UsbDeviceInfo(0xFFFF, "255:255", 0x0416, 0x5011, null, null, looksLikePrinter = true)
        assertTrue(usbPrinterDevices().none { it.deviceName == gone.deviceName })
        val usb = UsbPrinterTransport(gone)
        assertThrows<TransportIOException> { usb.connect() }
        assertTrue(usb.state.value is ConnectionState.Failed)
    }

    @Test
    fun spooler() = runBlocking<Unit> {
        // .ci/run makes this raw CUPS queue, which hands each job to port 9109
        StandInPrinter(port = 9109).use { printer ->
            val info = spoolerPrinters().first { it.name == "escpos-stand-in" }
            send(SpoolerTransport(info))
            // Allows up to 30 s, since the job passes through the spooler before it reaches the
            // port.
            assertArrayEquals(receipt, printer.received(receipt.size, timeoutMillis = 30_000))
        }
        val unknown = SpoolerTransport(SpoolerPrinterInfo("no-such-queue", isDefault = false))
        // A queue that does not exist makes connect throw.
        assertThrows<TransportIOException> { unknown.connect() }
    }
}
