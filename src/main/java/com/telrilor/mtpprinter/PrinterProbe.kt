/*
 * Checks whether a Bluetooth device answers as a printer, as a Callable run on an executor. If the
 * module's shared socket is open to this address, it sends a query under socketLock and waits up
 * to one second for a reply byte. Otherwise it tries a fresh RFCOMM socket, secure and then
 * insecure, and a close scheduled on timeoutPool limits each blocking connect. A device that
 * answers yields a map with its name, address and type, and one that does not yields null.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothDevice
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class PrinterProbe(
    private val module: MtpPrinterModule,
    private val device: BluetoothDevice,
    private val timeoutPool: ScheduledExecutorService
) : Callable<Map<String, Any>?> {
    override fun call(): Map<String, Any>? {
        // An already open socket to this device is checked first by a write and a short wait for a reply.
        var connected = synchronized(module.socketLock) {
            val existing = module.printerSocket
            if (!module.connectedAddress.equals(device.address, true) || existing == null || !existing.isConnected) {
                return@synchronized false
            }

            try {
                // Old bytes are drained so that any byte read later answers this query.
                while (existing.inputStream.available() > 0) existing.inputStream.read()
                existing.outputStream.write(byteArrayOf(0x10, 0x04, 0x01))
                existing.outputStream.flush()
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1_000)
                while (existing.inputStream.available() == 0 && System.nanoTime() < deadline) {
                    Thread.sleep(20)
                }
                // Reading only when available() is positive keeps read() from blocking, and an end
                // of stream (-1) counts as a failure.
                existing.inputStream.available() > 0 && existing.inputStream.read() >= 0
            } catch (e: IOException) {
                false
            }
        }

        if (!connected) {
            // Secure RFCOMM first, then insecure; each attempt is closed after the deadline.
            for (useSecure in listOf(true, false)) {
                val socket =
                    if (useSecure) device.createRfcommSocketToServiceRecord(module.serialPortUuid)
                    else device.createInsecureRfcommSocketToServiceRecord(module.serialPortUuid)

                // After 1800 ms the scheduled close interrupts a blocked connect(), which then
                // throws IOException and counts as not connected.
                val cancel = timeoutPool.schedule(
                    Runnable { try { socket.close() } catch (e: IOException) {} },
                    1_800,
                    TimeUnit.MILLISECONDS
                )

                connected = try {
                    socket.connect()
                    socket.isConnected
                } catch (e: IOException) {
                    false
                } finally {
                    cancel.cancel(false)
                    // The probe socket is closed even after a successful connect, so only
                    // reachability is kept.
                    try { socket.close() } catch (e: IOException) {}
                }
                if (connected) break
            }
        }

        return if (connected) mapOf(
            "name" to (device.name ?: "Bluetooth printer"),
            "address" to device.address,
            "type" to device.type
        ) else null
    }
}
