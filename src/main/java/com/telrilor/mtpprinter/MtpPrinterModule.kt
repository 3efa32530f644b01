/*
 * Exposes Android printing and app-update calls to JavaScript through an Expo module. Bluetooth
 * printing goes through one cached RFCOMM socket, held in printerSocket and connectedAddress and
 * guarded by socketLock. printToDevice holds that lock while it connects, writes and retries once.
 * The device scans probe paired devices or subnet hosts in parallel on short-lived thread pools,
 * which are always shut down in finally. Built-in printer and update calls build a fresh helper
 * from the React context on every call, so this module keeps no state for them.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class MtpPrinterModule : Module() {
    /**
     * This is the well-known Serial Port Profile UUID. Both the secure and the insecure RFCOMM
     * attempts in connectedSocket use it.
     */
    internal val serialPortUuid: UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Guards printerSocket and connectedAddress. printToDevice calls closeCurrentSocket while it
     * already holds this lock, which works because JVM monitors are reentrant.
     */
    internal val socketLock = Any()
    /**
     * Holds at most one cached connection. It is set together with connectedAddress in
     * connectedSocket and cleared together with it in closeCurrentSocket.
     */
    internal var printerSocket: BluetoothSocket? = null
    internal var connectedAddress: String? = null

    override fun definition() = ModuleDefinition {
        Name("MtpPrinter")

        AsyncFunction("startAppUpdateAsync") { url: String, sha: String, size: Double, versionCode: Int ->
            AppUpdateDownloader(checkNotNull(appContext.reactContext)).start(url, sha, size, versionCode)
        }
        AsyncFunction("getAppUpdateAsync") {
            AppUpdateDownloader(checkNotNull(appContext.reactContext)).status()
        }
        AsyncFunction("installAppUpdateAsync") {
            AppUpdateDownloader(checkNotNull(appContext.reactContext)).install()
        }

        // Either entry is added only if its printer reports itself available, so the list may be
        // empty. Both entries share transport "builtin" and are told apart by their address
        // constants.
        AsyncFunction("getBuiltInPrintersAsync") {
            buildList {
                if (builtInPrinter().available()) {
                    add(mapOf(
                        "name" to "Built-in printer — 58mm",
                        "address" to BuiltInPrinter.ADDRESS,
                        "type" to 0,
                        "detail" to "H10S / SRPrinter • No Bluetooth required",
                        "transport" to "builtin",
                    ))
                }
                if (iminPrinter().ready()) {
                    add(mapOf(
                        "name" to "iMin ${Build.MODEL} — 58mm",
                        "address" to IminBuiltInPrinter.ADDRESS,
                        "type" to 0,
                        "detail" to "Built-in SPI • No Bluetooth required",
                        "transport" to "builtin",
                    ))
                }
            }
        }
        AsyncFunction("printBuiltInAsync") { content: String ->
            builtInPrinter().print(content)
        }
        AsyncFunction("printIminBuiltInAsync") { content: String ->
            iminPrinter().print(content)
        }

        AsyncFunction("getBondedDevicesAsync") {
            val adapter = bluetoothAdapter()
            ensureBluetoothEnabled(adapter)
            // A null device name falls back to a placeholder, and sorting compares the names as
            // case-sensitive strings.
            adapter.bondedDevices
                .map { device ->
                    mapOf(
                        "name" to (device.name ?: "Bluetooth device"),
                        "address" to device.address,
                        "type" to device.type,
                    )
                }
                .sortedBy { it["name"].toString() }
        }

        AsyncFunction("getReachableBluetoothDevicesAsync") {
            val adapter = bluetoothAdapter()
            ensureBluetoothEnabled(adapter)
            // The four workers run the blocking probes, while the one scheduled thread is shared
            // by every PrinterProbe for its timeouts.
            val parallelism = 4
            val pool = Executors.newFixedThreadPool(parallelism)
            val timeouts = Executors.newScheduledThreadPool(1)
            try {
                // Probe every paired device in parallel; unreachable ones yield null.
                val probes = adapter.bondedDevices.map { device -> PrinterProbe(this@MtpPrinterModule, device, timeouts) }
                // invokeAll blocks until every probe finishes. get() rethrows a probe's exception
                // wrapped in ExecutionException, which fails the whole call instead of skipping
                // that device.
                pool.invokeAll(probes).mapNotNull { it.get() }.sortedBy { it["address"].toString() }
            } finally {
                pool.shutdownNow()
                timeouts.shutdownNow()
            }
        }

        AsyncFunction("printAsync") { address: String, content: String ->
            printToDevice(address, content, raw = false)
        }

        AsyncFunction("printRawAsync") { address: String, content: String ->
            printToDevice(address, content, raw = true)
        }

        AsyncFunction("printNetworkAsync") { address: String, port: Int, content: String ->
            NetworkPrinterProbe.probe(address, port, content)
        }

        AsyncFunction("scanNetworkPrintersAsync") {
            scanLocalPrinters()
        }

        AsyncFunction("isConnectedAsync") { address: String ->
            synchronized(socketLock) {
                // The nullable String equals returns false when connectedAddress is null. The
                // result is true only for the same address, ignoring case, on a socket that still
                // reports connected.
                connectedAddress.equals(address, ignoreCase = true) && printerSocket?.isConnected == true
            }
        }

        OnDestroy {
            // Releases the Bluetooth socket so no RFCOMM connection outlives the module.
            closeCurrentSocket()
        }
    }

    private fun bluetoothAdapter(): BluetoothAdapter {
        val context = appContext.reactContext
            ?: throw IllegalStateException("Android application context is unavailable")
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
            ?: throw IllegalStateException("Bluetooth is not supported on this device")
    }

    private fun ensureBluetoothEnabled(adapter: BluetoothAdapter) {
        if (!adapter.isEnabled) {
            throw IllegalStateException("Bluetooth is switched off. Turn it on and try again.")
        }
    }

    private fun builtInPrinter() = BuiltInPrinter(appContext.reactContext ?: error("Android application context is unavailable"))
    private fun iminPrinter() = IminBuiltInPrinter(appContext.reactContext ?: error("Android context unavailable"))

    // Scans the local IPv4 subnet (at most a /24) for hosts accepting connections on port 9100.
    private fun scanLocalPrinters(): List<Map<String, Any>> {
        val context = appContext.reactContext ?: error("Android application context is unavailable")
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: error("Network information is unavailable")
        // Takes the first network with Wi-Fi or Ethernet transport, and skips networks whose
        // capabilities are null.
        val network: Network = connectivityManager.allNetworks.firstOrNull {
            val nc = connectivityManager.getNetworkCapabilities(it) ?: return@firstOrNull false
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: error("Connect the POS device to the shop Wi-Fi, then scan again")
        val ipv4 = connectivityManager.getLinkProperties(network)?.linkAddresses?.firstOrNull {
            // Prefixes of 31 and 32 are rejected because they leave no host range to scan.
            it.address is Inet4Address && it.prefixLength in 1..30
        } ?: error("No local IPv4 network found. Check the POS Wi-Fi connection")
        val prefixLength = maxOf(24, ipv4.prefixLength)
        // Packs the four address bytes big-endian into a Long. The "and 255" undoes sign
        // extension, so byte -64 becomes 192.
        val localAddress = ipv4.address.address.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 255L) }
        // For prefixLength 24 the mask is 0xFFFFFF00. The final "and" drops the bits shifted above 32.
        val mask = (0xffffffffL shl (32 - prefixLength)) and 0xffffffffL
        val first = (localAddress and mask) + 1
        val last = (localAddress or (mask.inv() and 0xffffffffL)) - 1
        val pool = Executors.newFixedThreadPool(24)
        try {
            // The device's own address is skipped so it never reports itself as a printer.
            val probes = (first..last).filter { it != localAddress }.map { candidate -> Callable<Map<String, Any>?> {
                // Unpacks the Long back into dotted form by taking bits 31–24, 23–16, 15–8 and
                // 7–0.
                val host = listOf(24, 16, 8, 0).joinToString(".") { ((candidate shr it) and 255L).toString() }
                try {
                    // The socket comes from the chosen network's factory, so the connect goes over
                    // that Wi-Fi or Ethernet link. use closes it right after the 350 ms connect
                    // attempt.
                    network.socketFactory.createSocket().use { it.connect(InetSocketAddress(host, 9100), 350) }
                    mapOf("address" to host, "port" to 9100)
                } catch (ignored: IOException) { null }
            } }
            // With 24 threads, a full /24 takes about 11 rounds of connect attempts of up to 350
            // ms each. Non-IO failures surface through get().
            return pool.invokeAll(probes).mapNotNull { it.get() }.sortedBy { it["address"].toString() }
        } finally { pool.shutdownNow() }
    }

    private fun printToDevice(address: String, content: String, raw: Boolean): Boolean {
        // Checks the address format before taking the lock or touching the adapter.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException("Select a valid paired MTP-II printer")
        }

        // The lock covers lookup, connect and write, so two prints never interleave bytes on the
        // shared socket.
        synchronized(socketLock) {
            val adapter = bluetoothAdapter()
            ensureBluetoothEnabled(adapter)
            val device = adapter.bondedDevices.firstOrNull {
                it.address.equals(address, ignoreCase = true)
            } ?: throw IllegalStateException("MTP-II is not paired in Android Bluetooth settings")

            // String.toByteArray replaces characters that US-ASCII cannot encode with '?'.
            val bytes = content.toByteArray(Charsets.US_ASCII)
            return try {
                writeReceipt(connectedSocket(device), bytes, raw)
                true
            } catch (first: IOException) {
                closeCurrentSocket()
                try {
                    writeReceipt(connectedSocket(device), bytes, raw)
                    true
                } catch (retry: Exception) {
                    closeCurrentSocket()
                    throw IllegalStateException("Lost connection to MTP-II while printing", retry)
                }
            }
        }
    }

    private fun writeReceipt(socket: BluetoothSocket, receiptBytes: ByteArray, raw: Boolean) {
        val out = socket.outputStream
        // Unless raw, the ESC/POS prefix sends ESC @ to initialize the printer, FS . to cancel
        // Kanji mode and ESC t 0 to select character code table 0.
        if (!raw) {
            out.write(byteArrayOf(ESC, '@'.code.toByte()))
            out.write(byteArrayOf(FS, '.'.code.toByte()))
            out.write(byteArrayOf(ESC, 't'.code.toByte(), 0))
        }
        out.write(receiptBytes)
        out.flush()
    }

    /**
     * Callers must hold socketLock, because this reads and replaces the shared socket fields.
     */
    private fun connectedSocket(device: BluetoothDevice): BluetoothSocket {
        val activeSocket = printerSocket
        if (
            activeSocket?.isConnected == true &&
            connectedAddress.equals(device.address, ignoreCase = true)
        ) {
            return activeSocket
        }

        // Clears any socket to another address, or a dropped one, before opening a new one.
        closeCurrentSocket()
        // Tries an authenticated connection first, and falls back to an insecure RFCOMM socket
        // only if it fails.
        val secureSocket = device.createRfcommSocketToServiceRecord(serialPortUuid)
        try {
            secureSocket.connect()
            printerSocket = secureSocket
        } catch (secureFailure: IOException) {
            try { secureSocket.close() } catch (ignored: IOException) {}

            val insecureSocket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid)
            try {
                insecureSocket.connect()
                printerSocket = insecureSocket
            } catch (insecureFailure: IOException) {
                try { insecureSocket.close() } catch (ignored: IOException) {}
                throw IllegalStateException(
                    "Could not connect to MTP-II. Make sure it is on, paired, and not connected to another phone.",
                    insecureFailure
                )
            }
        }

        // Set only after a successful connect, so connectedAddress never names a device that is
        // not connected.
        connectedAddress = device.address
        // Never null here, because each path above either assigns printerSocket or throws.
        return printerSocket!!
    }

    private fun closeCurrentSocket() {
        synchronized(socketLock) {
            try {
                printerSocket?.close()
            } catch (ignored: IOException) {
                // Errors while closing are ignored.
            } finally {
                // Clearing happens in finally, so the state resets even if close throws something
                // other than IOException.
                printerSocket = null
                connectedAddress = null
            }
        }
    }

    /**
     * Control bytes for the ESC/POS prefix written by writeReceipt.
     */
    private companion object {
        const val ESC = 0x1B.toByte()
        const val FS = 0x1C.toByte()
    }
}
