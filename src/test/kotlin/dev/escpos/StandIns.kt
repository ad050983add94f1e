package dev.escpos

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.fail

/** A port nothing listens on right now. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs the stand-in printer (stubs/printer.py) with [options], keeping its bytes in a fresh file. */
class StandInPrinter(
    vararg options: String,
    val port: Int = freePort(),
    serial: String? = null,
) : AutoCloseable {
    private val out: File = File.createTempFile("stand-in-printer", ".bin")
    /**
     * The optional serial flag goes before the caller's options; stderr is merged into the stream
     * read below.
     */
    private val process: Process = ProcessBuilder(
        listOf("python3", "stubs/printer.py", "--port", "$port", "--out", out.path) +
            (if (serial != null) listOf("--serial", serial) else emptyList()) + options,
    ).redirectErrorStream(true).start()

    init {
        // Its first line says it listens.
        process.inputStream.bufferedReader().readLine() ?: fail("the stand-in printer did not start")
    }

    /** The bytes kept so far, once at least [count] of them are in (or after [timeoutMillis]). */
    fun received(count: Int = 1, timeoutMillis: Long = 10_000): ByteArray {
        val end = System.currentTimeMillis() + timeoutMillis
        // This polls every 20 ms. At the timeout it returns whatever was kept, which can be fewer
        // than count bytes.
        while (out.length() < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return out.readBytes()
    }

    override fun close() {
        // The process ends before the file is deleted, so nothing is still writing to it.
        process.destroy()
        process.waitFor()
        out.delete()
    }
}

/** Two pseudo-terminals that socat links: what is written to [a] comes out of [b], and back. */
class PtyPair : AutoCloseable {
    private val dir = Files.createTempDirectory("pty").toFile()
    val a = File(dir, "a").path
    val b = File(dir, "b").path
    private val process = ProcessBuilder("socat", "pty,raw,echo=0,link=$a", "pty,raw,echo=0,link=$b")
        .redirectErrorStream(true).start()

    init {
        val end = System.currentTimeMillis() + 5_000
        // socat creates the links after it starts. This waits up to 5 s for both, polling every 20
        // ms.
        while (!(File(a).exists() && File(b).exists())) {
            if (System.currentTimeMillis() > end) fail("socat made no pseudo-terminals")
            Thread.sleep(20)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        // The links are removed only after socat has exited.
        dir.deleteRecursively()
    }
}
