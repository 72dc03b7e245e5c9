/*
 * Delegates to requestIntegrityToken, returning Play's token still encrypted.
 */
package expo.modules.appattestmodule

internal suspend fun AppAttestModule.encryptedToken(nonce: String) = requestIntegrityToken(nonce)
