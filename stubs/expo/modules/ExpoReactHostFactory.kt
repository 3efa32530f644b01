/*
 * Stand-in for Expo's React host (React Native's engine can't run on the JVM). The host creates the
 * modules of each ExpoModulesPackage with the application context, and lets a caller do what
 * JavaScript does: call a module's AsyncFunction by the module's and the function's names, its
 * body running off the main thread on one queue. Destroying the host runs each module's OnDestroy.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      ExpoReactHost(context, packageList)
}

/** Stand-in for Expo's package of autolinked modules: the module classes to create. */
class ExpoModulesPackage(vararg val modules: Class<out Module>) : ReactPackage

class ExpoReactHost(context: Context, packageList: List<ReactPackage>) : ReactHost {
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
  private val modules = packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules.asList() }.map { type ->
    type.getDeclaredConstructor().newInstance().apply { appContext = AppContext(context.applicationContext) }.definition()
  }.associateBy { it.name }

  /** What a JavaScript call returns: its promise, holding the result or the exception. */
  fun callAsync(moduleName: String, functionName: String, vararg args: Any?): Future<Any?> {
    val function = modules[moduleName]?.functions?.get(functionName)
        ?: throw IllegalArgumentException("No function '$functionName' in native module '$moduleName'")
    return queue.submit(Callable { function(args) })
  }

  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    queue.shutdown()
  }
}
