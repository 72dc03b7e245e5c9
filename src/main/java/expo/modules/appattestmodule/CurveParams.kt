/*
 * A curve's order n and field prime p; sign uses n.
 */
package expo.modules.appattestmodule

import java.math.BigInteger

data class CurveParams(
  val n: BigInteger,  // order
  val p: BigInteger,  // prime
)
