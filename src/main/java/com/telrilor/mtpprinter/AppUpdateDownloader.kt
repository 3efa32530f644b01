/*
 * Downloads an app update APK through the system DownloadManager, reports its progress, and
 * verifies it before handing it to the package installer. start validates the request and enqueues
 * the download, status reads its state back, and install checks the file and launches
 * installation. All three share the download id, target version code, SHA-256, byte size and file
 * path kept in private shared preferences.
 */
package com.telrilor.mtpprinter

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

class AppUpdateDownloader(private val context: Context) {
  private val prefs = context.getSharedPreferences("telrilor-app-update", Context.MODE_PRIVATE)
  private val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  /**
   * Installed version code: longVersionCode on API 28 and later, the int versionCode before.
   */
  private fun version() = context.packageManager.getPackageInfo(context.packageName, 0).let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }

  fun start(url: String, sha: String, size: Double, code: Int): Map<String, Any> {
    if (!Regex("""https://telrilor\.com/downloads/android/[A-Za-z0-9][A-Za-z0-9._-]*\.apk""").matches(url)) throw IllegalArgumentException("Untrusted update address.")
    // The hash must be 64 hex digits, the size a positive whole number of bytes up to 2^31, and
    // the code above the installed one, so a size of 1.5 or a code equal to the installed one is
    // rejected.
    if (!Regex("[a-fA-F0-9]{64}").matches(sha) || size <= 0 || size > 2_147_483_648.0 || size % 1.0 != 0.0 || code <= version()) throw IllegalArgumentException("Invalid update details.")
    val existing = prefs.getLong("id", -1L)
    // A repeat request for the same code and lowercase hash returns a download that is still
    // running or already finished instead of starting over.
    if (existing > 0 && prefs.getInt("code", 0) == code && prefs.getString("sha", "") == sha.lowercase()) {
      val current = status(); if (current["status"] in listOf("downloading", "downloaded")) return current
    }
    if (existing > 0) manager.remove(existing)
    // The timestamp gives each attempt its own file name, even for the same version code.
    val name = "telrilor-$code-${System.currentTimeMillis()}.apk"
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IllegalStateException("Download storage is unavailable.")
    val id = manager.enqueue(DownloadManager.Request(Uri.parse(url)).setTitle("TELRILOR update").setDescription("Downloading in the background. Continue billing in TELRILOR.").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name))
    prefs.edit().putLong("id", id).putInt("code", code).putString("sha", sha.lowercase()).putLong("size", size.toLong()).putString("file", File(directory, name).absolutePath).apply()
    return status()
  }

  fun status(): Map<String, Any> {
    val id = prefs.getLong("id", -1L)
    // No stored id, or a stored code no longer above the installed version, reads as no update.
    if (id < 0 || prefs.getInt("code", 0) <= version()) return mapOf("status" to "none")
    manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
      if (!cursor.moveToFirst()) return mapOf("status" to "none")
      val state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
      val total = prefs.getLong("size", 1L)
      return when (state) {
        DownloadManager.STATUS_SUCCESSFUL -> mapOf("status" to "downloaded", "percent" to 100, "message" to "Update downloaded. Tap Install when billing is finished.")
        DownloadManager.STATUS_FAILED -> mapOf("status" to "error", "message" to "Download failed. Check for updates and retry.")
        else -> mapOf("status" to "downloading", "percent" to ((done * 100 / total).coerceIn(0, 99).toInt()), "message" to if (state == DownloadManager.STATUS_PAUSED) "Download paused; Android will retry when connected." else "Downloading in background. You can continue billing.")
      }
    }
  }

  fun install(): Boolean {
    if (status()["status"] != "downloaded") throw IllegalStateException("Download the update first.")
    val id = prefs.getLong("id", -1L)
    val uri = manager.getUriForDownloadedFile(id) ?: throw IllegalStateException("Downloaded update is unavailable. Download it again.")
    // Hashes the file in 64 KiB chunks while counting bytes, so both the length and the SHA-256
    // can be compared with the stored values.
    val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
    context.contentResolver.openInputStream(uri)!!.use { stream ->
      val buffer = ByteArray(65536)
      while (true) { val read = stream.read(buffer); if (read < 0) break; total += read; digest.update(buffer, 0, read) }
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // A mismatch deletes the download and clears every stored detail, so the next start begins
    // fresh.
    if (total != prefs.getLong("size", -1L) || actual != prefs.getString("sha", "")) {
      manager.remove(id); prefs.edit().clear().apply(); throw IllegalStateException("Update verification failed. Check for updates and download again.")
    }
    val info = context.packageManager.getPackageArchiveInfo(prefs.getString("file", "")!!, 0)
    // The archive's package name must match this app, and its version code must equal the
    // requested code.
    if (info == null || info.packageName != context.packageName) throw IllegalStateException("This update is not for the installed app.")
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    if (code != prefs.getInt("code", 0).toLong() || code <= version()) throw IllegalStateException("This update version is invalid.")
    // From API 26 on, if the app may not install packages, the settings screen opens and false is
    // returned; install must then be called again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
      context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return false
    }
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    return true
  }
}
