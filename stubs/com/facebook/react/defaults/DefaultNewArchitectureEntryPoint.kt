/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() takes the feature flags of
 * the release level set before it and turns Fabric on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** The release level whose feature flags the last load took. */
  @JvmStatic var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    loadedReleaseLevel = releaseLevel
    fabricEnabled = true
  }
}
