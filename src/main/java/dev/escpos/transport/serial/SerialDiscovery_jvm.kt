/*
 * Reports serial discovery as available and lists jSerialComm ports as SerialPortInfo values.
 */
package dev.escpos.transport.serial

import com.fazecast.jSerialComm.SerialPort
import dev.escpos.transport.api.TransportAvailability

val serialDiscoveryAvailability: TransportAvailability =
    TransportAvailability.Available

/**
 * Queries the system again on each call and returns a new list.
 */
fun serialPorts(): List<SerialPortInfo> =
    SerialPort.getCommPorts().map { port ->
        SerialPortInfo(
            systemPortName = port.systemPortName,
            descriptiveName = port.descriptivePortName,
            portDescription = port.portDescription,
        )
    }
