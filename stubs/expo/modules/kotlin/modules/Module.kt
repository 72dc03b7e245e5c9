// A stand-in for expo-modules-core's Module and its definition builder (no registry here serves
// expo-modules-core): only the members the app attest module uses. In an app, Expo reads a module's
// definition, runs OnCreate once the module is made, and calls an async function when JavaScript does;
// here a caller does the same through ModuleDefinitionData.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

/** What a module declares: its JavaScript name, its creation hook and its async functions by name. */
class ModuleDefinitionData(
    val name: String,
    val onCreate: () -> Unit,
    val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private var onCreate: () -> Unit = {}
    private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    /** A function JavaScript calls with one argument, settled through the Promise passed last. */
    @Suppress("UNCHECKED_CAST")
    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun build() = ModuleDefinitionData(name, onCreate, asyncFunctions.toMap())
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
