package dev.escpos.transport.usb

/**
 * Splits [bytes] into a list of consecutive chunks of at most [chunkSize]
 * bytes.
 */
internal fun chunked(bytes: ByteArray, chunkSize: Int): List<ByteArray> {
    require(chunkSize > 0) { "chunkSize must be positive, was $chunkSize" }
    if (bytes.isEmpty()) return emptyList()
    // Ceiling division sizes the list exactly, e.g. 10 bytes in chunks of 4 gives 3 chunks, the
    // last holding 2 bytes.
    val result = ArrayList<ByteArray>((bytes.size + chunkSize - 1) / chunkSize)
    var offset = 0
    while (offset < bytes.size) {
        val end = minOf(offset + chunkSize, bytes.size)
        result.add(bytes.copyOfRange(offset, end))
        offset = end
    }
    return result
}
