/*
 * Checks, under Robolectric, how the app starts. Launching MainActivity creates MainApplication,
 * which hands itself to Expo's lifecycle dispatcher and keeps a single Expo React host. The
 * activity then hosts component "main" through Expo's delegate wrapper, with Fabric on. Calling
 * onCreate again checks the release level that React Native loads with, and a rotation checks that
 * configuration changes reach the dispatcher. The back-press tests change the reported SDK level,
 * so restoreSdk sets it back after each test.
 */
package com.telrilor.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHost
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * Resets SDK_INT to 35 so that no later test starts at the API 30 level that the back-press test
   * sets through reflection.
   */
  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  @Test
  fun startLoadsReactNativeAndHostsMainThroughExpo() {
    val activity = launchApp()
    val app = activity.application as MainApplication
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertTrue(app.reactHost is ExpoReactHost)
    // Reading the host twice must give the very same object, so it is built once and kept.
    assertSame(app.reactHost, app.reactHost)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertTrue(delegate.isFabricEnabled)

    // The release level is set to STABLE before React Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    // The level was set to CANARY just before this second onCreate. A load that only read the
    // preset value would record CANARY, so seeing STABLE shows the app sets the level itself
    // before loading.
    app.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.loadedReleaseLevel)

    val rotated = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(rotated)
    // assertSame rather than assertEquals: the dispatcher must receive the exact Configuration
    // object that was passed to the application.
    assertSame(rotated, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun backPressOnApi30AndBelowMovesTaskBackElseFinishes() {
    // Sets the reported API level to 30 before launching, which is the highest level where back
    // press moves the task back.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val kept = launchApp()
    kept.onBackPressed()
    assertTrue(shadowOf(kept).isTaskMovedToBack)
    assertFalse(kept.isFinishing)

    val notRoot = launchApp()
    // A task root only moves to the back; once the activity is not the task root, back press
    // finishes it even on API 30.
    shadowOf(notRoot).setIsTaskRoot(false)
    notRoot.onBackPressed()
    assertTrue(notRoot.isFinishing)
  }

  @Test
  fun backPressAboveApi30Finishes() {
    val activity = launchApp()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
