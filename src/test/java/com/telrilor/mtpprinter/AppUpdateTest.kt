/*
 * Drives the MtpPrinter module's app-update functions the way JavaScript calls them, using
 * Robolectric's DownloadManager, content resolver and package manager. startAppUpdateAsync checks
 * the address, SHA-256 digest, size and version code, then enqueues a download into a file whose
 * path it stores in the "telrilor-app-update" preferences. getAppUpdateAsync turns that download's
 * state into a status map. installAppUpdateAsync checks the downloaded bytes and package, then
 * opens either the unknown-sources settings or the installer. Each test launches a fresh app and
 * first enqueues an unrelated download, so the update's download gets id 1.
 */
package com.telrilor.mtpprinter

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import com.telrilor.app.MainActivity
import com.telrilor.app.js
import com.telrilor.app.launchApp
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val url = "https://telrilor.com/downloads/android/telrilor-2.apk"
  private val apk = "a signed update".toByteArray()
  /**
   * Lowercase hex of the SHA-256 of apk: 32 bytes, each formatted "%02x", give 64 characters. A
   * tampered apk no longer matches this value.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private lateinit var activity: MainActivity
  private lateinit var downloads: DownloadManager

  @Before
  fun start() {
    activity = launchApp()
    downloads = activity.getSystemService(DownloadManager::class.java)!!
    // Robolectric numbers downloads from 0, a device from 1: take 0 first.
    downloads.enqueue(DownloadManager.Request(Uri.parse("https://example.com/other")))
  }

  @Suppress("UNCHECKED_CAST")
  private fun update(function: String, vararg args: Any?) = activity.js(function, *args) as Map<String, Any>

  /**
   * The Robolectric request behind a download id, whose status and byte count the tests set by
   * hand. getRequest gives null once that download has been removed.
   */
  private fun request(id: Long) = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(id))

  /**
   * Marks a download as finished and serves the given bytes for its file URI, so the install check
   * reads these bytes.
   */
  private fun downloaded(id: Long, bytes: ByteArray) {
    request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL)
    shadowOf(activity.contentResolver).registerInputStreamSupplier(downloads.getUriForDownloadedFile(id)) { ByteArrayInputStream(bytes) }
  }

  /**
   * The update file path the module stored at start; !! fails the test if nothing was stored.
   */
  private fun file() = activity.getSharedPreferences("telrilor-app-update", Context.MODE_PRIVATE).getString("file", null)!!

  @Test
  fun startRefusesUntrustedOrInvalidRequests() {
    fun refused(vararg args: Any?) = assertThrows(IllegalArgumentException::class.java) { activity.js("startAppUpdateAsync", *args) }.message
    // A host that only begins with telrilor.com is refused, because ".com.evil" makes it a
    // different domain.
    assertEquals("Untrusted update address.", refused("https://telrilor.com.evil/downloads/android/a.apk", sha, 10.0, 2))
    assertEquals("Invalid update details.", refused(url, "abc", 10.0, 2))
    // The size must be a whole positive number of bytes, so 1.5 and 0.0 are refused; version code
    // 1 is refused below.
    assertEquals("Invalid update details.", refused(url, sha, 1.5, 2))
    assertEquals("Invalid update details.", refused(url, sha, 0.0, 2))
    assertEquals("Invalid update details.", refused(url, sha, 10.0, 1))
  }

  @Test
  fun startEnqueuesOnceAndADifferentUpdateReplacesIt() {
    // The digest is also accepted in uppercase. The update is request 1 because the unrelated
    // download took id 0.
    assertEquals("downloading", update("startAppUpdateAsync", url, sha.uppercase(), 1000.0, 2)["status"])
    assertEquals(Uri.parse(url), request(1).uri)
    assertEquals(Uri.fromFile(java.io.File(file())), request(1).destination)

    // Starting the same address, digest and version again enqueues nothing: the count stays at 2,
    // the unrelated download and this one.
    update("startAppUpdateAsync", url, sha, 1000.0, 2)
    assertEquals(2, shadowOf(downloads).requestCount)

    // A different version code removes download 1 and enqueues download 2 in its place.
    update("startAppUpdateAsync", url, sha, 1000.0, 3)
    assertNull(shadowOf(downloads).getRequest(1))
    assertEquals(Uri.parse(url), request(2).uri)
  }

  @Test
  fun statusFollowsTheDownload() {
    assertEquals(mapOf("status" to "none"), update("getAppUpdateAsync"))
    update("startAppUpdateAsync", url, sha, 1000.0, 2)
    // 250 of the 1000 bytes reads as 25 percent.
    request(1).setBytesSoFar(250)
    assertEquals(25, update("getAppUpdateAsync")["percent"])
    request(1).setStatus(DownloadManager.STATUS_PAUSED)
    assertEquals("Download paused; Android will retry when connected.", update("getAppUpdateAsync")["message"])
    request(1).setStatus(DownloadManager.STATUS_FAILED)
    assertEquals("error", update("getAppUpdateAsync")["status"])
    request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL)
    // A finished download reports 100 percent. The message key is dropped before comparing, so its
    // wording is not fixed by this test.
    assertEquals(mapOf("status" to "downloaded", "percent" to 100), update("getAppUpdateAsync") - "message")
  }

  @Test
  fun installChecksTheApkThenAsksForPermissionOrStartsTheInstaller() {
    update("startAppUpdateAsync", url, sha, apk.size.toDouble(), 2)
    // Installing before the download has finished is refused.
    val early = assertThrows(IllegalStateException::class.java) { activity.js("installAppUpdateAsync") }
    assertEquals("Download the update first.", early.message)

    downloaded(1, apk)
    val packages = shadowOf(activity.packageManager)
    // The archive's package name must match the installed app; a foreign package is refused even
    // when its bytes are correct.
    packages.setPackageArchiveInfo(file(), PackageInfo().apply { packageName = "com.other.app"; longVersionCode = 2 })
    val foreign = assertThrows(IllegalStateException::class.java) { activity.js("installAppUpdateAsync") }
    assertEquals("This update is not for the installed app.", foreign.message)

    packages.setPackageArchiveInfo(file(), PackageInfo().apply { packageName = activity.packageName; longVersionCode = 2 })
    // Without permission to request package installs, install returns false and opens the
    // unknown-sources settings page for this package.
    assertEquals(false, activity.js("installAppUpdateAsync"))
    val settings = shadowOf(activity.application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals(Uri.parse("package:com.telrilor.app"), settings.data)

    // Once installs are allowed, install returns true and starts a view intent on the download's
    // content URI with the APK MIME type.
    packages.setCanRequestPackageInstalls(true)
    assertEquals(true, activity.js("installAppUpdateAsync"))
    val installer = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals(downloads.getUriForDownloadedFile(1), installer.data)
    assertEquals("application/vnd.android.package-archive", installer.type)
  }

  @Test
  fun installMismatchRemovesTheDownloadAndClearsItsDetails() {
    update("startAppUpdateAsync", url, sha, apk.size.toDouble(), 2)
    downloaded(1, "a tampered update".toByteArray())
    // A digest mismatch removes the download and clears the stored details, so the status reads
    // none again.
    val failed = assertThrows(IllegalStateException::class.java) { activity.js("installAppUpdateAsync") }
    assertEquals("Update verification failed. Check for updates and download again.", failed.message)
    assertNull(shadowOf(downloads).getRequest(1))
    assertEquals(mapOf("status" to "none"), update("getAppUpdateAsync"))
  }
}
