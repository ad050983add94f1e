@file:JvmName("TcpTransportKt")

package dev.escpos.transport.tcp

/** The port a raw-TCP ESC/POS print server listens on. */
const val ESCPOS_RAW_PORT: Int = 9100
