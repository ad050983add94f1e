/*
 * Drives a USB printer through libusb via usb4java. connect() opens a libusb context, finds the
 * configured device, picks an interface with a bulk-OUT endpoint, then opens and claims it and
 * keeps the handle, interface number and endpoint. write() needs that state and sends bytes as
 * chunked, synchronous bulk transfers. close() releases everything and returns to Disconnected. A
 * failure in connect or write publishes Failed and rethrows as TransportIOException, while
 * cancellation passes through untouched.
 */
package dev.escpos.transport.usb

import dev.escpos.transport.api.ConnectionState
import dev.escpos.transport.api.PrinterTransport
import dev.escpos.transport.api.TransportAvailability
import dev.escpos.transport.api.TransportIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.usb4java.BufferUtils
import org.usb4java.Context
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb

/**
 * A [PrinterTransport] that writes to a locally attached USB printer over
 * its bulk-OUT endpoint via usb4java (libusb).
 *
 * Bytes are moved over the wire unchanged, in bounded chunks per
 * `bulkTransfer` call. The device is found by matching its `deviceName`
 * against `LibUsb.getDeviceList()`. On Windows the device needs a
 * WinUSB-family driver bound to it for the interface to be claimed.
 */
class UsbPrinterTransport(private val device: UsbDeviceInfo) : PrinterTransport {
  override val availability: TransportAvailability = TransportAvailability.Available

  private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
  override val state: StateFlow<ConnectionState> = _state.asStateFlow()

  /**
   * These four fields are set by connect() and cleared together by close(); write() reads only the
   * handle and the endpoint.
   */
  private var context: Context? = null
  private var handle: DeviceHandle? = null
  private var claimedInterfaceNumber: Int? = null
  private var endpointOut: Byte? = null

  override suspend fun connect() {
    _state.value = ConnectionState.Connecting
    try {
      withContext(Dispatchers.IO) {
        val ctx = Context()
        val initResult = LibUsb.init(ctx)
        if (initResult != LibUsb.SUCCESS) {
          throw TransportIOException("libusb init failed (error $initResult)")
        }
        // The context is stored before any later step can throw, so the catch block below can
        // still exit it.
        context = ctx

        val list = DeviceList()
        val count = LibUsb.getDeviceList(ctx, list)
        if (count < 0) {
          throw TransportIOException("libusb getDeviceList failed (error $count)")
        }
        try {
          val usbDevice = list.firstOrNull { usbDeviceName(it) == device.deviceName }
            ?: throw TransportIOException("USB device ${device.deviceName} is no longer attached")

          val selected = selectBulkOutInterface(usbDevice)
            ?: throw TransportIOException("no bulk-OUT endpoint found on ${device.deviceName}")

          val h = DeviceHandle()
          val openResult = LibUsb.open(usbDevice, h)
          if (openResult != LibUsb.SUCCESS) {
            throw TransportIOException(
              "failed to open USB device ${device.deviceName} (libusb error $openResult)",
            )
          }
          // The interface number is the pair's first element and the endpoint address its second.
          val claimResult = LibUsb.claimInterface(h, selected.first)
          if (claimResult != LibUsb.SUCCESS) {
            // The handle is not yet stored in a field, so close() could never reach it; it is
            // closed here instead.
            LibUsb.close(h)
            throw TransportIOException(
              "failed to claim USB interface on ${device.deviceName} (libusb error $claimResult) — " +
                "on Windows this usually means no WinUSB-family driver is bound to the device",
            )
          }
          handle = h
          claimedInterfaceNumber = selected.first
          endpointOut = selected.second
        } finally {
          // Runs whether or not the lookup, open or claim succeeded.
          LibUsb.freeDeviceList(list, true)
        }
      }
      _state.value = ConnectionState.Connected
    } catch (e: CancellationException) {
      // Cancellation is rethrown as is, so the state is not set to Failed.
      throw e
    } catch (e: Exception) {
      val message = e.message ?: "failed to connect to USB device ${device.deviceName}"
      _state.value = ConnectionState.Failed(message, e)
      // The context is exited and cleared after a failure, so a later connect() starts from a
      // fresh context.
      context?.let { ctx -> runCatching { LibUsb.exit(ctx) } }
      context = null
      // Other exceptions are wrapped, so callers see only TransportIOException, carrying the
      // original as its cause.
      throw if (e is TransportIOException) e else TransportIOException(message, e)
    }
  }

  override suspend fun write(bytes: ByteArray) {
    val h = handle
    val endpoint = endpointOut
    // This check sits outside the try, so calling write() while not connected throws
    // IllegalStateException and leaves the state unchanged.
    check(h != null && endpoint != null && _state.value == ConnectionState.Connected) {
      "write called while not connected"
    }
    try {
      withContext(Dispatchers.IO) {
        chunked(bytes, USB_CHUNK_SIZE).forEach { chunk ->
          val buffer = BufferUtils.allocateByteBuffer(chunk.size)
          buffer.put(chunk)
          // put() leaves the position at the end of the chunk; rewinding returns it to 0 so the
          // transfer sends the chunk from its start.
          buffer.rewind()
          val transferred = BufferUtils.allocateIntBuffer()
          // The timeout applies to each chunk, so a write split into three chunks may wait up to
          // 15,000 ms in all.
          val result = LibUsb.bulkTransfer(h, endpoint, buffer, transferred, USB_TRANSFER_TIMEOUT_MILLIS)
          if (result != LibUsb.SUCCESS) {
            throw TransportIOException("bulkTransfer failed writing to ${device.deviceName} (libusb error $result)")
          }
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      val message = "write to USB device ${device.deviceName} failed"
      _state.value = ConnectionState.Failed(message, e)
      throw if (e is TransportIOException) e else TransportIOException(message, e)
    }
  }

  override suspend fun flush() {
    // Nothing to flush: each bulk transfer in write() is synchronous.
  }

  override suspend fun close() {
    val h = handle
    val iface = claimedInterfaceNumber
    val ctx = context
    // Fields are cleared before the libusb calls, so a second close() finds only nulls and just
    // republishes Disconnected.
    handle = null
    claimedInterfaceNumber = null
    endpointOut = null
    context = null
    withContext(Dispatchers.IO) {
      // Best-effort cleanup: failures (e.g. the device is already gone)
      // are ignored.
      if (h != null) {
        // The interface is released before its handle is closed, and the context is exited last.
        if (iface != null) runCatching { LibUsb.releaseInterface(h, iface) }
        runCatching { LibUsb.close(h) }
      }
      if (ctx != null) runCatching { LibUsb.exit(ctx) }
    }
    _state.value = ConnectionState.Disconnected
  }

  /**
   * 16 * 1024 gives at most 16,384 bytes per transfer.
   */
  private companion object {
    // Maximum number of bytes sent per bulkTransfer call.
    const val USB_CHUNK_SIZE = 16 * 1024
    // Timeout for each bulkTransfer call.
    const val USB_TRANSFER_TIMEOUT_MILLIS = 5_000L
  }
}
