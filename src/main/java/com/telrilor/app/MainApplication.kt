/*
 * Starts React Native for the process and forwards application lifecycle events to Expo modules.
 * The release level is set before loadReactNative runs, and Expo's dispatcher is told of creation
 * after it.
 */
package com.telrilor.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on the first read of reactHost, from the Expo host factory and the autolinked
   * package list.
   */
  override val reactHost: ReactHost by lazy { createReactHost(this) }

  override fun onCreate() {
    super.onCreate()
    // The literal name resolves to STABLE; a name with no matching enum constant would raise
    // IllegalArgumentException and also fall back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  private fun createReactHost(application: MainApplication): ReactHost =
      ExpoReactHostFactory.getDefaultReactHost(application.applicationContext, PackageList(application).packages)
}
