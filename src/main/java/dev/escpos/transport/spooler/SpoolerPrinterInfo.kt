package dev.escpos.transport.spooler

/**
 * Identity of a host-installed print service, as found by [spoolerPrinters].
 *
 * @param name the print service name.
 * @param isDefault whether the OS considers this the default printer.
 */
public data class SpoolerPrinterInfo(val name: String, val isDefault: Boolean)
