package dev.escpos.transport.spooler

import dev.escpos.transport.api.TransportAvailability

import javax.print.DocFlavor
import javax.print.PrintServiceLookup

/** Available: the host ships Java's print service providers. */
public val spoolerDiscoveryAvailability: TransportAvailability = TransportAvailability.Available

/**
 * Lists the host's installed print services. Blocking host calls — call off the EDT.
 */
public fun spoolerPrinters(): List<SpoolerPrinterInfo> {
    val default = PrintServiceLookup.lookupDefaultPrintService()
    // Same AUTOSENSE flavor the transport resolves with, so listed names can be found again by
    // connect.
    val services =
        PrintServiceLookup.lookupPrintServices(DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
    // A service counts as default only when it equals the looked-up default; if the host has no
    // default, every entry gets false.
    return services.map { SpoolerPrinterInfo(name = it.name, isDefault = it == default) }
}
