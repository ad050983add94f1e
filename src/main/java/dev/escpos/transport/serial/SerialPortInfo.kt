package dev.escpos.transport.serial

/**
 * A serial port visible on this machine, as reported by jSerialComm. [systemPortName]
 * (e.g. `COM3` on Windows, `/dev/ttyUSB0` on Linux) is the name [SerialPortTransport]
 * opens.
 */
public data class SerialPortInfo(
    val systemPortName: String,
    val descriptiveName: String,
    val portDescription: String,
)
