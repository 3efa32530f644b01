/*
 * Stand-in for Expo's module API: a module's definition gives its name, its AsyncFunctions (0 to 4
 * arguments, JavaScript numbers converted to the declared Int or Double) and its OnDestroy.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, (Array<out Any?>) -> Any?>,
    val onDestroy: (() -> Unit)?
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private var onDestroy: (() -> Unit)? = null
  @PublishedApi internal val functions = HashMap<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { body(arg(it, 0)) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { body(arg(it, 0), arg(it, 1)) }
  }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2), arg(it, 3)) }
  }

  @PublishedApi
  internal inline fun <reified T> arg(args: Array<out Any?>, index: Int): T {
    val value = args[index]
    // This stub only converts a Number to Int or Double and casts anything else unchecked, whereas
    // Expo's converters check and convert many more argument types.
    return when {
      value is Number && T::class == Int::class -> value.toInt()
      value is Number && T::class == Double::class -> value.toDouble()
      else -> value
    } as T
  }

  /**
   * A missing Name throws here, whereas Expo falls back to the module class's simple name.
   */
  fun build() = ModuleDefinitionData(checkNotNull(name) { "A module needs a Name" }, functions, onDestroy)
}
