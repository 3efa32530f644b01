package com.telrilor.mtpprinter

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.telrilor.app.MainActivity
import com.telrilor.app.js
import com.telrilor.app.launchApp
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkPrinterTest {
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = launchApp()
  }

  @Test
  fun networkPrintSendsPreambleAndAscii() {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for one print
    // connection. The port is then passed as a Double, as a JavaScript number would be.
    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
      assertEquals(true, activity.js("printNetworkAsync", "127.0.0.1", printer.localPort.toDouble(), "Total ₹5\n"))
      // readBytes returns only at end of stream, so this also shows the module closes the
      // connection after writing.
      val received = printer.accept().use { it.getInputStream().readBytes() }
      assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1C, 0x2E, 0x1B, 0x74, 0) + "Total ?5\n".toByteArray(), received)
    }
  }

  @Test
  fun networkPrintRefusesABadAddressOrPort() {
    // 256 is out of range for an IPv4 octet; port 0 is refused next.
    val address = assertThrows(IllegalArgumentException::class.java) { activity.js("printNetworkAsync", "127.0.0.256", 9100, "x") }
    assertEquals("Enter the printer's local IPv4 address", address.message)
    val port = assertThrows(IllegalArgumentException::class.java) { activity.js("printNetworkAsync", "127.0.0.1", 0, "x") }
    assertEquals("Enter a valid printer port", port.message)
  }

  @Test
  fun scanFindsPrintersOnTheWifiSubnet() {
    val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java)!!)
    // With no network at all, the scan is refused before anything is probed.
    connectivity.clearAllNetworks()
    val noWifi = assertThrows(IllegalStateException::class.java) { activity.js("scanNetworkPrintersAsync") }
    assertEquals("Connect the POS device to the shop Wi-Fi, then scan again", noWifi.message)

    val wifi = ShadowNetwork.newInstance(7)
    connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    connectivity.setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.5/24")) })
    // 9100 is the usual raw printing port, and the scan reports it together with each address it
    // finds.
    ServerSocket(9100, 50, InetAddress.getByName("127.0.0.9")).use {
      assertEquals(listOf(mapOf("address" to "127.0.0.9", "port" to 9100)), activity.js("scanNetworkPrintersAsync"))
    }
  }
}
