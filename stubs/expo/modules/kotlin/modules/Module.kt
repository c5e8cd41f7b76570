/*
 * Stand-in for the Expo modules runtime, the host program that loads this module inside a React
 * Native app (it can't run here). It holds only what the module calls, and the host's side: a built
 * definition tells the module's name and calls a function by its name, as the runtime does when the
 * app's JavaScript calls requireNativeModule("DeviceAttestation").hasKey("k"). Plain: no threads, no
 * JavaScript; an AsyncFunction runs at once and its result is returned.
 */
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): Definition
}

/** A module's built definition, as the host reads it. */
class Definition(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  /** Calls [function] with [args]: returns its result or throws what it throws. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw NoSuchElementException("no function $function"))(args.toList())
}

class DefinitionBuilder {
  private var name: String? = null
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  @Suppress("UNCHECKED_CAST")
  fun <P0, R> Function(name: String, body: (P0) -> R) {
    // Here extra arguments are ignored and a missing one throws IndexOutOfBoundsException, while
    // Expo rejects a wrong argument count with its own exception.
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  internal fun build() = Definition(checkNotNull(name) { "module has no Name" }, functions)
}

fun ModuleDefinition(block: DefinitionBuilder.() -> Unit): Definition = DefinitionBuilder().apply(block).build()
