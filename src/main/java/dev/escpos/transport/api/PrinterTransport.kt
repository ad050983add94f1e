/*
 * Contract for a printer byte channel whose connection progress can be observed through a state
 * flow.
 */
package dev.escpos.transport.api

import kotlinx.coroutines.flow.StateFlow

public interface PrinterTransport {
    public val state: StateFlow<ConnectionState>
    public val availability: TransportAvailability

    public suspend fun connect()
    public suspend fun write(bytes: ByteArray)
    public suspend fun flush()
    public suspend fun close()
}
