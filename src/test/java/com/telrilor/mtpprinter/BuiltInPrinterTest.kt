/*
 * Checks the MtpPrinter module's two built-in printer paths. The first is a receipt service in the
 * recieptservice package, found through the package manager and reached by binding. The second is
 * an iMin printer, which needs an SPI device node. install registers that service with
 * Robolectric, exported or not, and bind calls are answered with a binder the test chooses.
 * SpiReceiptWriter is tested on its own, with a temporary file as the node.
 */
package com.telrilor.mtpprinter

import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.os.Binder
import com.telrilor.app.MainActivity
import com.telrilor.app.js
import com.telrilor.app.launchApp
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import recieptservice.com.recieptservice.service.PrinterServiceBinder

@RunWith(RobolectricTestRunner::class)
class BuiltInPrinterTest {
  @get:Rule val folder = TemporaryFolder()
  private val service = ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService")
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = launchApp()
  }

  private fun install(exported: Boolean = true) = shadowOf(activity.packageManager).addOrUpdateService(ServiceInfo().also {
    it.packageName = service.packageName
    it.name = service.className
    it.exported = exported
  })

  @Test
  fun listsTheServicePrinterOnlyWhenItsServiceCanBeBound() {
    // An iMin model without its SPI node has no iMin printer.
    ShadowBuild.setModel("M2-202")
    assertEquals(emptyList<Any>(), activity.js("getBuiltInPrintersAsync"))
    // A service that is not exported cannot be bound from outside its package, so it is not
    // listed.
    install(exported = false)
    assertEquals(emptyList<Any>(), activity.js("getBuiltInPrintersAsync"))
    install()
    @Suppress("UNCHECKED_CAST")
    val printers = activity.js("getBuiltInPrintersAsync") as List<Map<String, Any>>
    // Only an installed, exported service makes the single printer with BuiltInPrinter.ADDRESS
    // appear.
    assertEquals(listOf(BuiltInPrinter.ADDRESS), printers.map { it["address"] })
  }

  @Test
  fun serviceReceivesTheUtf8ReceiptAndIsUnbound() {
    install()
    val printer = PrinterServiceBinder()
    // Binding the service component returns this test binder, which records each receipt it
    // receives.
    shadowOf(activity.application).setComponentNameAndServiceForBindService(service, printer)
    assertEquals(true, activity.js("printBuiltInAsync", "Chai ₹10\n"))
    // The receipt goes out as UTF-8, so the rupee sign survives, unlike on the Bluetooth and
    // network paths, where it becomes '?'.
    assertArrayEquals("Chai ₹10\n".toByteArray(Charsets.UTF_8), printer.received.single())
    // One unbound connection shows the service is released after printing.
    assertEquals(1, shadowOf(activity.application).unboundServiceConnections.size)
  }

  @Test
  fun servicePrintFailsWithoutTheServiceOrWithAnotherInterface() {
    val missing = assertThrows(IllegalStateException::class.java) { activity.js("printBuiltInAsync", "x") }
    assertEquals("Built-in printer service is unavailable. Open Hardware Settings and test the printer.", missing.message)

    install()
    // A binder with a different interface descriptor is bound but refused, and it is still unbound
    // afterwards.
    shadowOf(activity.application).setComponentNameAndServiceForBindService(service, Binder().apply { attachInterface(null, "other.PrinterInterface") })
    val other = assertThrows(IllegalStateException::class.java) { activity.js("printBuiltInAsync", "x") }
    assertEquals("Unsupported built-in printer interface.", other.message)
    assertEquals(1, shadowOf(activity.application).unboundServiceConnections.size)
  }

  @Test
  fun iminPrintNeedsTheSpiNode() {
    // The model name looks like iMin, but this environment has no SPI node, so printing is
    // refused.
    ShadowBuild.setModel("M2-Pro")
    val unavailable = assertThrows(IllegalStateException::class.java) { activity.js("printIminBuiltInAsync", "x") }
    assertEquals("iMin SPI printer is unavailable on this device.", unavailable.message)
  }

  @Test
  fun spiWriterWritesTheBytesAndReportsAFailure() {
    val node = folder.newFile("spidev")
    // The writer takes a function that opens the node's stream, then writes the bytes to it.
    SpiReceiptWriter { node.outputStream() }.write(byteArrayOf(0x1B, 0x40, 0x41))
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x41), node.readBytes())

    val failed = assertThrows(IllegalStateException::class.java) {
      // An IOException from opening the node becomes an IllegalStateException whose message warns
      // against reprinting without checking the paper.
      SpiReceiptWriter { throw IOException("No such device") }.write(byteArrayOf(1))
    }
    assertEquals("Printer write failed. Check paper output before reprinting this token.", failed.message)
  }
}
