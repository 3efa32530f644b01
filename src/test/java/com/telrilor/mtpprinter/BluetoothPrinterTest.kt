/*
 * Checks the MtpPrinter module's Bluetooth functions against Robolectric's Bluetooth shadows. pair
 * switches the adapter on and sets the bonded devices with their names. Robolectric gives every
 * device the same secure RFCOMM socket, so secureSocket sees whatever any print wrote, and printed
 * reads exactly count bytes from it, blocking until they arrive. connectedSocket leaves the first
 * printer connected, and the probe and retry tests build on that.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import com.telrilor.app.MainActivity
import com.telrilor.app.host
import com.telrilor.app.js
import com.telrilor.app.launchApp
import java.io.DataInputStream
import java.io.PipedOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
  /**
   * Bluetooth MAC addresses; first sorts before second, which the address-order test relies on.
   */
  private val first = "00:11:22:33:44:01"
  private val second = "00:11:22:33:44:02"
  private lateinit var activity: MainActivity
  private lateinit var adapter: BluetoothAdapter

  @Before
  fun start() {
    activity = launchApp()
    adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
  }

  private fun pair(vararg devices: Pair<String, String>) {
    // The adapter is switched on first, because getBondedDevicesAsync refuses while Bluetooth is
    // off.
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(devices.map { (address, name) -> adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) } }.toSet())
  }

  /** The secure RFCOMM socket, which Robolectric shares among all devices. */
  private fun secureSocket(): BluetoothSocket =
      adapter.getRemoteDevice(first).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

  private fun printed(socket: BluetoothSocket, count: Int) =
      ByteArray(count).also { DataInputStream(shadowOf(socket).outputStreamSink).readFully(it) }

  /** Prints one byte to the first printer and reads it back, leaving the connection open. */
  private fun connectedSocket(): BluetoothSocket {
    pair(first to "Counter")
    activity.js("printRawAsync", first, "x")
    // Reading the one byte back drains the sink, so later reads see only the next print's bytes.
    return secureSocket().also { printed(it, 1) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun addresses(result: Any?) = (result as List<Map<String, Any>>).map { it["address"] }

  @Test
  fun bondedDevicesAreSortedByNameAndNeedBluetoothOn() {
    val off = assertThrows(IllegalStateException::class.java) { activity.js("getBondedDevicesAsync") }
    assertEquals("Bluetooth is switched off. Turn it on and try again.", off.message)

    // Zebra is paired before Alpha, yet the list comes back sorted by name: Alpha, Zebra.
    pair(first to "Zebra", second to "Alpha")
    @Suppress("UNCHECKED_CAST")
    val devices = activity.js("getBondedDevicesAsync") as List<Map<String, Any>>
    assertEquals(listOf("Alpha", "Zebra"), devices.map { it["name"] })
  }

  @Test
  fun reachableDevicesAreProbedAndSortedByAddress() {
    // Second is paired before first, yet the result lists them by address, first then second.
    pair(second to "Kitchen", first to "Counter")
    assertEquals(listOf(first, second), addresses(activity.js("getReachableBluetoothDevicesAsync")))
  }

  @Test
  fun openPrinterIsProbedWithTheStatusQuery() {
    val socket = connectedSocket()
    // The printer answers the real-time status query with one status byte.
    var query = byteArrayOf()
    // A daemon thread, so a query that never comes cannot keep the JVM alive; join waits at most 5
    // seconds for it.
    val printer = thread(isDaemon = true) {
      query = printed(socket, 3)
      shadowOf(socket).inputStreamFeeder.write(0x12)
    }
    assertEquals(listOf(first), addresses(activity.js("getReachableBluetoothDevicesAsync")))
    printer.join(5_000)
    // The query is DLE EOT 1, the ESC/POS real-time status request, and the connection still
    // counts as open afterwards.
    assertArrayEquals(byteArrayOf(0x10, 0x04, 0x01), query)
    assertEquals(true, activity.js("isConnectedAsync", first))
  }

  @Test
  fun printSendsPreambleAndAsciiRawSendsBytesOnAndDestroyCloses() {
    pair(first to "Counter", second to "Bar")
    // The rupee sign has no ASCII form and arrives as '?'. It follows the 7-byte preamble ESC @,
    // FS ., ESC t 0, so the total is 7 + 8 = 15 bytes.
    assertEquals(true, activity.js("printAsync", first, "Tea ₹10\n"))
    val socket = secureSocket()
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1C, 0x2E, 0x1B, 0x74, 0) + "Tea ?10\n".toByteArray(), printed(socket, 15))

    // The raw function sends only the given bytes, with no preamble, on the same open socket.
    assertEquals(true, activity.js("printRawAsync", first, "raw"))
    assertArrayEquals("raw".toByteArray(), printed(socket, 3))
    // Addresses are matched without regard to case.
    assertEquals(true, activity.js("isConnectedAsync", first.lowercase()))
    assertEquals(false, activity.js("isConnectedAsync", second))

    // Destroying the host runs the module's OnDestroy, which, as asserted, closes the open socket.
    activity.host.destroy()
    assertFalse(socket.isConnected)
  }

  @Test
  fun writeFailureIsRetriedOnceOnAFreshConnection() {
    val socket = connectedSocket()
    // An unconnected pipe: the next write on this socket fails.
    shadowOf(socket).setOutputStream(PipedOutputStream())

    // The failed write is retried on a new connection: the call still succeeds, the old socket is
    // closed and the printer reads as connected.
    assertEquals(true, activity.js("printRawAsync", first, "2"))
    assertFalse(socket.isConnected)
    assertEquals(true, activity.js("isConnectedAsync", first))
  }

  @Test
  fun printRefusesAnInvalidOrUnpairedAddress() {
    pair(first to "Counter")
    // A string that is not a MAC address is refused as an argument error, and a well-formed but
    // unpaired address as a state error.
    val invalid = assertThrows(IllegalArgumentException::class.java) { activity.js("printAsync", "printer", "x") }
    assertEquals("Select a valid paired MTP-II printer", invalid.message)
    val unpaired = assertThrows(IllegalStateException::class.java) { activity.js("printAsync", second, "x") }
    assertEquals("MTP-II is not paired in Android Bluetooth settings", unpaired.message)
  }
}
