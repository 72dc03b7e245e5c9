/*
 * Function object returning the reflected KType of String on each call.
 */
package expo.modules.appattestmodule

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromise1StringType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
