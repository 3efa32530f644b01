/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher: the app has no Expo package with lifecycle
 * listeners, so it keeps the last application created and the last configuration change.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic var createdApplication: Application? = null
    private set
  @JvmStatic var configuration: Configuration? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
