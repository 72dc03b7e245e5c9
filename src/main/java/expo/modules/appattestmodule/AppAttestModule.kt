package expo.modules.appattestmodule

import java.math.BigInteger

/**
 * Group order n and field prime p of the standard P-256 curve, in hex.
 */
val SECP256R1_PARAMS = CurveParams(
  BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16), // n
  BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)  // p
)
