/*
 * Value describing a Bluetooth device, where the name may be null but the address is required.
 */
package dev.escpos.transport.bt

public data class BluetoothDeviceInfo(
    public val name: String?,
    public val address: String,
    public val bonded: Boolean,
)
