package expo.modules.appattestmodule

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Group order n and field prime p of the standard P-256 curve, in hex.
 */
val SECP256R1_PARAMS = CurveParams(
  BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16), // n
  BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)  // p
)

/**
 * The Expo module "AppAttestModule": app attestation on Android, from a Play Integrity token and a
 * P-256 key of the Android Keystore whose certificate chain attests a challenge. Each function
 * settles its promise with a string, or rejects it with the failure's code (APPATTEST_ERROR).
 */
class AppAttestModule : Module() {
  /** Null until the module is created in an app with a context. */
  internal var integrityManager: IntegrityManager? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun definition() = ModuleDefinition {
    Name("AppAttestModule")

    OnCreate {
      integrityManager = appContext.reactContext?.let { IntegrityManagerFactory.create(it) }
    }

    // The Play Integrity token for the nonce, encrypted for the app's server.
    AsyncFunction("requestIntegrityToken") { nonce: String, promise: Promise ->
      settle(promise) { encryptedToken(nonce) }
    }

    // Makes a new key whose certificate chain attests the challenge; resolves the chain (base64 DER, leaf first) as JSON.
    AsyncFunction("attestKey") { challenge: String, promise: Promise ->
      settle(promise) { certificates(newKey(challenge)).toString() }
    }

    // The key's signature over the data: r and s of 32 bytes each, s in its low form, in base64.
    AsyncFunction("generateAssertion") { data: String, promise: Promise ->
      settle(promise) { sign(keyStore().getKey(KEY_ALIAS, null) as PrivateKey, data) }
    }

    // The token with the key's signature over it and the key's chain, as JSON.
    AsyncFunction("decryptIntegrityToken") { encryptedToken: String, promise: Promise ->
      settle(promise) { decryptedTokenAndSignature(encryptedToken, keyStore().getCertificateChain(KEY_ALIAS)).toString() }
    }
  }

  internal suspend fun requestIntegrityToken(nonce: String): String = awaitIntegrityToken(nonce)

  /**
   * The token stays encrypted: only the app's server holds the keys that open it. This adds what
   * the server checks it against: the signature over it of the key [certificateChain] certifies,
   * and that chain.
   */
  internal suspend fun decryptIntegrityToken(encryptedToken: String, certificateChain: Array<Certificate>): JsonObject =
    withContext(Dispatchers.IO) {
      val store = keyStore()
      val key = store.getKey(store.getCertificateAlias(certificateChain[0]), null) as PrivateKey
      JsonObject().apply {
        addProperty("token", encryptedToken)
        addProperty("signature", sign(key, encryptedToken))
        add("certificateChain", certificates(certificateChain))
      }
    }

  private fun settle(promise: Promise, block: suspend () -> String) {
    scope.launch {
      try {
        promise.resolve(block())
      } catch (e: Exception) {
        val failure = e as? CodedException ?: AppAttestException(e.message ?: e.toString())
        promise.reject(failure.code, failure.message, e)
      }
    }
  }

  private fun newKey(challenge: String): Array<Certificate> {
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
    generator.initialize(
      KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setAttestationChallenge(challenge.toByteArray())
        .build()
    )
    generator.generateKeyPair()
    return keyStore().getCertificateChain(KEY_ALIAS)
  }

  private fun keyStore() = KeyStore.getInstance(KEYSTORE).apply { load(null) }

  private fun certificates(chain: Array<Certificate>) =
    JsonArray().apply { chain.forEach { add(Base64.encodeToString(it.encoded, Base64.NO_WRAP)) } }

  /** Signs [data]; the DER signature becomes r || s, with s replaced by n - s above n / 2. */
  private fun sign(key: PrivateKey, data: String): String {
    val der = Signature.getInstance("SHA256withECDSA").run {
      initSign(key)
      update(data.toByteArray())
      sign()
    }
    val rLength = der[3].toInt()
    val r = BigInteger(1, der.copyOfRange(4, 4 + rLength))
    val s = BigInteger(1, der.copyOfRange(6 + rLength, der.size))
    val n = SECP256R1_PARAMS.n
    fun fixed(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    return Base64.encodeToString(fixed(r) + fixed(if (s > n.shiftRight(1)) n - s else s), Base64.NO_WRAP)
  }

  private companion object {
    const val KEYSTORE = "AndroidKeyStore"
    const val KEY_ALIAS = "app_attest_key"
  }
}
