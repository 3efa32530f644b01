/*
 * Sends a UTF-8 receipt to a separate printer service over a raw Binder transaction. print checks
 * that the service is installed, enabled and exported, binds to it, waits for the binder, checks
 * its interface descriptor, transacts the bytes and always unbinds afterwards.
 */
package com.telrilor.mtpprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Direct client for the RecieptService printer contract. */
class BuiltInPrinter(private val context: Context) {
  companion object {
    const val ADDRESS = "builtin://senraise"
    private const val PACKAGE = "recieptservice.com.recieptservice"
    private const val DESCRIPTOR = "recieptservice.com.recieptservice.PrinterInterface"
    private val COMPONENT = ComponentName(PACKAGE, "$PACKAGE.service.PrinterService")
    /**
     * Held in the companion, so all instances in the process print one receipt at a time.
     */
    private val printLock = Any()
  }

  fun available(): Boolean = try {
    val info = context.packageManager.getServiceInfo(COMPONENT, 0)
    info.enabled && info.exported && info.applicationInfo.enabled
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  fun print(content: String): Boolean = synchronized(printLock) {
    if (!available()) throw IllegalStateException("Built-in printer service is unavailable. Open Hardware Settings and test the printer.")
    val payload = content.toByteArray(Charsets.UTF_8)
    // Size is checked before binding, so an oversized receipt never opens a connection.
    if (payload.size > 200_000) throw IllegalArgumentException("Receipt is too large for the built-in printer.")

    // Every connection callback counts the latch down, so the wait ends on connect, disconnect,
    // null binding or a dead binding; only a connect leaves a binder set.
    val ready = CountDownLatch(1)
    val binder = AtomicReference<IBinder?>()
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, service: IBinder) {
        binder.set(service); ready.countDown()
      }
      override fun onServiceDisconnected(name: ComponentName) { binder.set(null); ready.countDown() }
      override fun onNullBinding(name: ComponentName) { ready.countDown() }
      override fun onBindingDied(name: ComponentName) { binder.set(null); ready.countDown() }
    }
    val bound = context.bindService(Intent().setComponent(COMPONENT), connection, Context.BIND_AUTO_CREATE)
    if (!bound) throw IllegalStateException("Could not connect to the built-in printer service.")
    try {
      // Waits at most five seconds; a timeout throws before anything is sent, and the outer
      // finally still unbinds.
      if (!ready.await(5, TimeUnit.SECONDS)) throw IllegalStateException("Built-in printer connection timed out. No receipt was sent.")
      val service = binder.get() ?: throw IllegalStateException("Built-in printer service disconnected.")
      if (service.interfaceDescriptor != DESCRIPTOR) throw IllegalStateException("Unsupported built-in printer interface.")
      val request = Parcel.obtain()
      val response = Parcel.obtain()
      try {
        request.writeInterfaceToken(DESCRIPTOR)
        request.writeByteArray(payload)
        // The first call transaction carries the interface token and then the byte array;
        // readException rethrows any exception the service reported.
        if (!service.transact(IBinder.FIRST_CALL_TRANSACTION, request, response, 0)) throw IllegalStateException("Built-in printer rejected the receipt.")
        response.readException()
        true
      } catch (exception: Exception) {
        // Any failure once the transaction starts is reported as uncertain, since the receipt may
        // already have printed.
        throw IllegalStateException("Printer response failed. Check whether the receipt printed before retrying.", exception)
      } finally {
        request.recycle(); response.recycle()
      }
    } finally {
      context.unbindService(connection)
    }
  }
}
