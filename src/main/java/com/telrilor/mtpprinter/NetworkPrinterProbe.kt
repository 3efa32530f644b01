/*
 * Opens a TCP connection to a printer at a local IPv4 address, sends a fixed preamble and then the
 * ASCII command, and closes the connection. A bad host or port fails through require, and connect
 * or write errors propagate, so the method returns true or throws.
 */
package com.telrilor.mtpprinter

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets

internal object NetworkPrinterProbe {
    /**
     * Accepts only four dotted octets from 0 to 255 with no leading zeros, so a hostname is
     * rejected before any lookup.
     */
    private val ipv4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")

    fun probe(host: String, port: Int, command: String): Boolean {
        require(ipv4.matches(host)) { "Enter the printer's local IPv4 address" }
        require(port in 1..65535) { "Enter a valid printer port" }

        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 4000)
            socket.soTimeout = 4000

            val output = socket.getOutputStream()
            // Preamble first, then the command as ASCII.
            output.write(byteArrayOf(0x1B, 0x40, 0x1C, 0x2E, 0x1B, 0x74, 0x00))
            output.write(command.toByteArray(StandardCharsets.US_ASCII))
            output.flush()
        }
        return true
    }
}
