/*
 * Sends UTF-8 receipt text to a built-in iMin printer by writing its bytes straight to a
 * model-specific SPI device node. The iMin SDK is only initialized and polled for status and queue
 * state. The companion object holds a shared lock, the cached SDK instance and its init time, so
 * every instance serializes ready and print together. print checks the device, the size, the
 * status and an empty SDK queue, in that order, before writing.
 */
package com.telrilor.mtpprinter

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.imin.printerlib.IminPrintUtils
import com.imin.printerlib.print.PrintUtils
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class IminBuiltInPrinter(
    private val context: Context
) {

    /**
     * True only when Build.MODEL maps to a known node and that file exists and is writable.
     */
    fun available(): Boolean {
        val node = deviceNode() ?: return false
        return node.exists() && node.canWrite()
    }

    /**
     * A bad status throws from checkReady with a user-facing message instead of returning false.
     */
    fun ready(): Boolean = synchronized(lock) {
        if (!available()) return@synchronized false
        checkReady(printer())
        true
    }

    fun print(content: String): Boolean = synchronized(lock) {
        if (!available()) throw IllegalStateException("iMin SPI printer is unavailable on this device.")
        val bytes = content.toByteArray(Charsets.UTF_8).also { receipt ->
            require(receipt.size <= 200_000) { "Receipt is too large for the built-in printer." }
        }
        checkReady(printer())
        // Give the SDK's own print queue a short time to drain before writing.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
        // Polls every 20 ms for up to 3 s; if the queue is still non-empty, the check below throws
        // and nothing is written.
        while (IminPrintUtils.printQueueListNor.isNotEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(20)
        }
        check(IminPrintUtils.printQueueListNor.isEmpty()) {
            "Printer is busy. This token was not sent; retry from the vehicle list."
        }

        // Synchronizing on the PrintUtils instance keeps this write from overlapping other code
        // that holds the same monitor.
        synchronized(PrintUtils.getInstance()) {
            // Write the ESC/POS bytes directly to the kernel SPI device.
            SpiReceiptWriter { FileOutputStream(checkNotNull(deviceNode())) }.write(bytes)
        }
        true
    }

    /**
     * SDK setup runs on the main thread, inline or posted; get throws TimeoutException after 5 s,
     * leaving sdk unset so a later call retries.
     */
    private fun printer(): IminPrintUtils {
        sdk?.let { return it }
        val created = FutureTask {
            val printer = IminPrintUtils.getInstance(context.applicationContext)
            printer.initPrinter(IminPrintUtils.PrintConnectType.SPI)
            printer
        }
        if (Looper.myLooper() == Looper.getMainLooper()) created.run()
        else Handler(Looper.getMainLooper()).post(created)
        val printer = created.get(5, TimeUnit.SECONDS)
        sdk = printer
        initializedAt = System.nanoTime()
        return printer
    }

    private fun checkReady(printer: IminPrintUtils) {
        // Guarantees 2 s since initialization, e.g. initialized 500 ms ago sleeps 1.5 s.
        val remainingSettle = TimeUnit.SECONDS.toNanos(2) - (System.nanoTime() - initializedAt)
        if (remainingSettle > 0) TimeUnit.NANOSECONDS.sleep(remainingSettle)
        var status = printer.printerStatus
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
        // -1, 1 and 99 are re-polled every 100 ms for up to 3 s; only 0 and 8 pass.
        while (status in listOf(-1, 1, 99) && System.nanoTime() < deadline) {
            Thread.sleep(100)
            status = printer.printerStatus
        }
        if (status != 0 && status != 8) error(
            when (status) {
                -1, 1 -> "iMin printer is not ready. Test it in the device's Printer app."
                3 -> "Close the iMin printer cover."
                7 -> "Load paper in the iMin printer."
                else -> "iMin printer error ($status). Check the device's Printer app."
            }
        )
    }

    /**
     * Unlisted models give null, so available returns false.
     */
    private fun deviceNode(): File? = when (Build.MODEL) {
        "M2-202" -> File("/dev/spidev32766.0")
        "M2-203", "M2" -> File("/dev/spidev32765.0")
        "M2-Pro" -> File("/dev/spidev0.0")
        else -> null
    }

    companion object {
        const val ADDRESS = "builtin://imin-m2"
        private val lock = Any()
        private var sdk: IminPrintUtils? = null
        private var initializedAt = 0L
    }
}
