/*
 * Builds a small sale receipt, renders it and sends it over TCP to the printer at the host and
 * port given as arguments, then asks for the printer's status once. Arguments fall back to
 * localhost and ESCPOS_RAW_PORT. The receipt DSL describes blocks, and ReceiptRenderer turns them
 * into a sequence of ESC/POS byte chunks for an 80 mm, 576-dot profile. PrintSession writes those
 * chunks and returns a PrintResult, which is printed. Only after Success do two StatusPoller
 * queries go out on the same transport, and the first byte of each reply is decoded into a
 * PrinterStatus. The transport is closed last, so the status queries still have a connection.
 */
package dev.escpos.example

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import dev.escpos.core.EscPos
import dev.escpos.core.FontWeight
import dev.escpos.core.PrinterProfile
import dev.escpos.core.PrinterStatus
import dev.escpos.core.TextAlign
import dev.escpos.core.TextSize
import dev.escpos.core.TextStyle
import dev.escpos.core.content
import dev.escpos.core.flex
import dev.escpos.core.receipt
import dev.escpos.fonts.NotoFontLookup
import dev.escpos.render.ReceiptRenderer
import dev.escpos.render.RenderConfig
import dev.escpos.session.PrintResult
import dev.escpos.session.PrintSession
import dev.escpos.session.StatusPoller
import dev.escpos.transport.tcp.ESCPOS_RAW_PORT
import dev.escpos.transport.tcp.TcpTransport
import kotlinx.coroutines.runBlocking

/**
 * Prints a small sale receipt on the printer at `HOST PORT` (by default the stand-in printer on
 * this machine, localhost 9100), then asks for the printer's status once.
 */
fun main(args: Array<String>) = runBlocking {
    val host = args.getOrElse(0) { "localhost" }
    // A second argument that is not a number makes toInt throw NumberFormatException; a missing
    // one gives ESCPOS_RAW_PORT.
    val port = args.getOrNull(1)?.toInt() ?: ESCPOS_RAW_PORT

    val plain = TextStyle(fontFamily = NotoFontLookup.NOTO_SANS)
    // A copy of plain, so bold keeps the Noto Sans family and changes only the weight.
    val bold = plain.copy(fontWeight = FontWeight.Bold)
    // Blocks that are given no style use plain through defaultStyle.
    val sale = receipt(defaultStyle = plain) {
        text("CORNER SHOP", style = bold.copy(fontSize = TextSize.Large), align = TextAlign.Center)
        line { left("Receipt 1042"); right("2026-12-12") }
        rule()
        // Item is a flex column that takes the width left over; Qty and Price are content columns,
        // each as wide as its widest measured cell.
        table(flex(), content(), content()) {
            header("Item", "Qty", "Price", bold)
            row("Tea", "2", "5.00")
            row("Lemon cake", "1", "3.20")
        }
        rule()
        line { left("Total", style = bold); right("8.20", style = bold) }
        // Leaves 16 blank dot rows between blocks; RenderTest counts space(10) as ten rows.
        space(16)
        barcode("1042")
        space(16)
        qr("https://example.com/r/1042")
    }

    val profile = PrinterProfile(name = "80 mm", dotWidth = 576)
    // With a density of 1, Compose sizes are not scaled when text is measured.
    val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
    val renderer = ReceiptRenderer(RenderConfig.of(profile), measurer, NotoFontLookup.create())

    val transport = TcpTransport(host, port)
    // render yields byte chunks that print sends in order. println shows the PrintResult, and
    // SaleReceiptTest expects it to read Success.
    val result = PrintSession(transport).print(renderer.render(sale))
    println(result)
    if (result is PrintResult.Success) {
        // Each poller writes its realtime query and reads the reply. queryOnce returns an empty
        // array when no reply comes or the read fails, which is why both are checked for emptiness
        // below.
        val offline = StatusPoller(transport, EscPos.RealtimeStatus.OFFLINE).queryOnce()
        val paper = StatusPoller(transport, EscPos.RealtimeStatus.PAPER).queryOnce()
        println(
            if (offline.isEmpty() || paper.isEmpty()) "no status reply"
            else PrinterStatus.fromOfflineAndPaperBytes(offline[0], paper[0]),
        )
    }
    // Reached after a Success or a Failure result, once any status queries are done.
    transport.close()
}
