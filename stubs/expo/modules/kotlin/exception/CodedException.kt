// A stand-in for expo-modules-core's CodedException (no registry here serves expo-modules-core): an
// exception with the code that JavaScript receives with the rejected promise.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
