package dev.escpos.transport.api

/**
 * Transport capability for status queries.
 */
public interface StatusQueryTransport : PrinterTransport {
    /**
     * Reads up to [maxBytes] response bytes within [timeoutMillis].
     */
    public suspend fun read(timeoutMillis: Long, maxBytes: Int = 16): ByteArray
}
