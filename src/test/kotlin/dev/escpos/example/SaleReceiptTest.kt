/*
 * Runs the example's main against a StandInPrinter started with --paper-out, capturing standard
 * output, and checks both what it prints and the bytes the printer kept.
 */
package dev.escpos.example

import dev.escpos.StandInPrinter
import dev.escpos.core.CutMode
import dev.escpos.core.EscPos
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SaleReceiptTest {
    @Test
    fun `the example prints a receipt and reports paper out`() {
        StandInPrinter("--paper-out").use { printer ->
            val output = ByteArrayOutputStream()
            val console = System.out
            // Autoflush, so every println lands in the buffer before it is read.
            System.setOut(PrintStream(output, true))
            try {
                main(arrayOf("localhost", "${printer.port}"))
            } finally {
                // Restored in finally, so a throwing main still gives the console back.
                System.setOut(console)
            }
            assertEquals(
                listOf("Success", "PrinterStatus(coverOpen=false, paperNearEnd=false, paperOut=true)"),
                output.toString().lines().filter { it.isNotBlank() },
            )
            val queries = EscPos.RealtimeStatus.OFFLINE + EscPos.RealtimeStatus.PAPER
            // Waits until 10,000 bytes arrive or the default timeout ends, then returns whatever
            // was kept.
            val kept = printer.received(10_000)
            assertArrayEquals(EscPos.INIT, kept.copyOf(2))
            // The last 9 bytes are the 3-byte partial cut followed by the two 3-byte status
            // queries, so the queries come after the receipt.
            assertArrayEquals(EscPos.cut(CutMode.Partial) + queries, kept.copyOfRange(kept.size - 9, kept.size))
        }
    }
}
