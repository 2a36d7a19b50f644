// Stand-in for Expo's module runtime, which Maven does not serve: only the members that
// SuxyApkUpdaterModule calls, plus call(), the runtime's way to call a function by its name.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }

  fun call(function: String, vararg args: Any?) = functions.getValue(function)(args.toList())
}
