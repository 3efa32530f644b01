/*
 * Writes each byte block to a stream opened for that call and closed afterwards. Calls are
 * serialized, and any failure is rethrown as IllegalStateException with the original error as its
 * cause.
 */
package com.telrilor.mtpprinter

import java.io.OutputStream

class SpiReceiptWriter(private val open: () -> OutputStream) {
    @Synchronized
    fun write(bytes: ByteArray) {
        try {
            open().use { stream ->
                stream.write(bytes)
                stream.flush()
            }
        } catch (error: Exception) {
            throw IllegalStateException("Printer write failed. Check paper output before reprinting this token.", error)
        }
    }
}
