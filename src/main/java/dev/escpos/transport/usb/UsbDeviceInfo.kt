package dev.escpos.transport.usb

/**
 * One attached USB device.
 *
 * [deviceId] is `(busNumber shl 8) or deviceAddress`; [deviceName] is
 * "bus:address".
 */
public data class UsbDeviceInfo(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val manufacturerName: String?,
    val productName: String?,
    val looksLikePrinter: Boolean,
)
