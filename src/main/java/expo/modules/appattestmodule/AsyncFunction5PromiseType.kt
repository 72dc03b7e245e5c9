/*
 * Another function object of this kind: each call returns Promise's KType.
 */
package expo.modules.appattestmodule

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunction5PromiseType : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
