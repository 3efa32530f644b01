package com.telrilor.app

import android.os.Looper
import expo.modules.ExpoReactHost
import java.util.concurrent.ExecutionException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does: the application, then the launcher activity. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.host get() = (application as MainApplication).reactHost as ExpoReactHost

/** Calls an MtpPrinter function as JavaScript does and waits for its promise. */
fun MainActivity.js(function: String, vararg args: Any?): Any? {
  val promise = host.callAsync("MtpPrinter", function, *args)
  // The main looper is paused under Robolectric: run what the call posts to it while waiting.
  while (!promise.isDone) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(2)
  }
  try {
    return promise.get()
  } catch (e: ExecutionException) {
    throw e.cause!!
  }
}
