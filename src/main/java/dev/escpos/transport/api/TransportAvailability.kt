/*
 * Reports whether a transport can be used, giving a reason when it cannot.
 */
package dev.escpos.transport.api

public sealed interface TransportAvailability {
    public data object Available : TransportAvailability
    public data class Unavailable(public val reason: String) : TransportAvailability
}
