// A stand-in for expo-modules-core's Promise (no registry here serves expo-modules-core): only the
// members the app attest module uses. In an app, Expo settles JavaScript's promise through it.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
