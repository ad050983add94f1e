/*
 * Finds where to send print data on a USB device by scanning the active configuration for a bulk
 * OUT endpoint, preferring a printer-class interface, and returns its interface number and
 * endpoint address, or null.
 */
package dev.escpos.transport.usb

import org.usb4java.ConfigDescriptor
import org.usb4java.Device
import org.usb4java.LibUsb

internal fun usbDeviceName(device: Device): String =
    "${LibUsb.getBusNumber(device)}:${LibUsb.getDeviceAddress(device)}"

internal fun selectBulkOutInterface(device: Device): Pair<Int, Byte>? {
    val config = ConfigDescriptor()
    val status = LibUsb.getActiveConfigDescriptor(device, config)
    if (status != LibUsb.SUCCESS) return null
    return try {
        var fallback: Pair<Int, Byte>? = null
        for (iface in config.iface()) {
            for (altSetting in iface.altsetting()) {
                for (endpoint in altSetting.endpoint()) {
                    val address = endpoint.bEndpointAddress()
                    // Bit 7 clear means host-to-device: 0x02 is OUT, 0x81 is IN.
                    val isOut = (address.toInt() and 0x80) == 0
                    // The low two bits of bmAttributes hold the transfer type.
                    val isBulk = (endpoint.bmAttributes().toInt() and 0x03) == LibUsb.TRANSFER_TYPE_BULK.toInt()
                    if (isOut && isBulk) {
                        val candidate = altSetting.bInterfaceNumber().toInt() to address
                        // Prefer an interface of the USB printer class (7); otherwise keep the first bulk OUT endpoint
                        if (altSetting.bInterfaceClass() == LibUsb.CLASS_PRINTER) return candidate
                        if (fallback == null) fallback = candidate
                    }
                }
            }
        }
        fallback
    } finally {
        // Runs on every exit, including the early return of a printer-class match.
        LibUsb.freeConfigDescriptor(config)
    }
}
