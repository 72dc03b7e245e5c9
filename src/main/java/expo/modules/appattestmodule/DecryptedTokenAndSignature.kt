/*
 * Delegates to decryptIntegrityToken, which leaves the token encrypted and adds the leaf key's
 * signature and the chain.
 */
package expo.modules.appattestmodule

import com.google.gson.JsonObject
import java.security.cert.Certificate

internal suspend fun AppAttestModule.decryptedTokenAndSignature(encryptedToken: String, certificateChain: Array<Certificate>): JsonObject = decryptIntegrityToken(encryptedToken, certificateChain)
