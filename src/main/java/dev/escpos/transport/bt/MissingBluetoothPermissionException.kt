/*
 * Exception that carries only a message string, with no cause attached.
 */
package dev.escpos.transport.bt

public class MissingBluetoothPermissionException(message: String) : Exception(message)
