/*
 * Exception for transport input/output failures, optionally wrapping an underlying cause.
 */
package dev.escpos.transport.api

public class TransportIOException(message: String, cause: Throwable? = null) : Exception(message, cause)
