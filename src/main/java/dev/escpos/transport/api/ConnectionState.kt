/*
 * Closed set of connection states, so a when expression over it can be exhaustive without an else
 * branch.
 */
package dev.escpos.transport.api

public sealed interface ConnectionState {
    public data object Disconnected : ConnectionState
    public data object Connecting : ConnectionState
    public data object Connected : ConnectionState
    /**
     * Only state that carries details; cause defaults to null.
     */
    public data class Failed(
        public val message: String,
        public val cause: Throwable? = null,
    ) : ConnectionState
}
