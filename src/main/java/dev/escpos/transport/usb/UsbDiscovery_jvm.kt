/*
 * Enumerates attached USB devices with usb4java and describes each one as a UsbDeviceInfo.
 * usbPrinterDevices opens a libusb context and device list. describeDevice reads each device's
 * descriptors and, if possible, its name strings. looksLikePrinterClass checks the interface
 * classes. Every libusb resource is released in a finally block.
 */
package dev.escpos.transport.usb

import dev.escpos.transport.api.TransportAvailability
import org.usb4java.ConfigDescriptor
import org.usb4java.Context
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb

/**
 * usb4java can enumerate devices directly (`DeviceList`) and read their
 * descriptors, so discovery is always available here.
 */
public val usbDiscoveryAvailability: TransportAvailability = TransportAvailability.Available

/**
 * Returns an empty list if libusb can't initialise or enumerate, and drops any device whose
 * descriptor can't be read.
 */
public fun usbPrinterDevices(): List<UsbDeviceInfo> {
    val context = Context()
    if (LibUsb.init(context) != LibUsb.SUCCESS) return emptyList()
    return try {
        val list = DeviceList()
        if (LibUsb.getDeviceList(context, list) < 0) return emptyList()
        try {
            // mapNotNull is eager, so every description is built before the list is freed below.
            list.mapNotNull { device -> describeDevice(device) }
        } finally {
            // Passing true also unreferences the listed devices, and this happens before the
            // context exits.
            LibUsb.freeDeviceList(list, true)
        }
    } finally {
        LibUsb.exit(context)
    }
}

private fun describeDevice(device: Device): UsbDeviceInfo? {
    val descriptor = DeviceDescriptor()
    if (LibUsb.getDeviceDescriptor(device, descriptor) != LibUsb.SUCCESS) return null

    var manufacturer: String? = null
    var product: String? = null
    // If the device can't be opened, vid/pid are still reported; only the
    // string descriptors stay null.
    val handle = DeviceHandle()
    if (LibUsb.open(device, handle) == LibUsb.SUCCESS) {
        try {
            manufacturer = runCatching { LibUsb.getStringDescriptor(handle, descriptor.iManufacturer()) }.getOrNull()
            product = runCatching { LibUsb.getStringDescriptor(handle, descriptor.iProduct()) }.getOrNull()
        } finally {
            LibUsb.close(handle)
        }
    }

    val bus = LibUsb.getBusNumber(device)
    val address = LibUsb.getDeviceAddress(device)
    return UsbDeviceInfo(
        deviceId = (bus shl 8) or address,
        deviceName = "$bus:$address",
        vendorId = descriptor.idVendor().toInt() and 0xFFFF,
        productId = descriptor.idProduct().toInt() and 0xFFFF,
        manufacturerName = manufacturer,
        productName = product,
        looksLikePrinter = looksLikePrinterClass(device),
    )
}

/**
 * Returns false when the active configuration can't be read. Otherwise it is true if any alternate
 * setting of any interface reports the printer class.
 */
private fun looksLikePrinterClass(device: Device): Boolean {
    val config = ConfigDescriptor()
    if (LibUsb.getActiveConfigDescriptor(device, config) != LibUsb.SUCCESS) return false
    return try {
        config.iface().any { iface ->
            iface.altsetting().any { setting ->
                setting.bInterfaceClass() == LibUsb.CLASS_PRINTER
            }
        }
    } finally {
        LibUsb.freeConfigDescriptor(config)
    }
}
