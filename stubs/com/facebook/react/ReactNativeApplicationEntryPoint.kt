/* Stand-in for React Native's entry point: loading React Native loads the new architecture. */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
