/*
 * Drives the module's async functions by name through its Expo definition and collects each
 * promise's outcome in one shared list. The helper polls the main looper until that outcome
 * arrives. One test checks that the integrity token echoes the nonce and the package name, and
 * that a module made without a context rejects. The other test checks that key functions reject
 * until a provider named "AndroidKeyStore" is registered. With the provider, it verifies the
 * attestation chain, an assertion signature and the decrypted token's signature against the
 * chain's leaf key. It removes the provider afterwards.
 */
package expo.modules.appattestmodule

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.math.BigInteger
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DERSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The module's functions as Expo calls them, through its definition, on the stand-ins for Play
 * Integrity (StandInIntegrity, for every test) and the Android Keystore (StandInKeyStore, registered here).
 */
@RunWith(RobolectricTestRunner::class)
class AppAttestModuleTest {
    /**
     * A resolve appends a one-element list and a reject appends [code, message]. call clears the
     * list before each call, so calls must run one at a time.
     */
    private val outcomes = mutableListOf<List<Any?>>()
    private val promise = object : Promise {
        override fun resolve(value: Any?) { outcomes += listOf(value) }
        override fun reject(code: String, message: String?, cause: Throwable?) { outcomes += listOf(code, message) }
    }

    private fun call(module: AppAttestModule, function: String, argument: String): List<Any?> {
        outcomes.clear()
        // getValue throws NoSuchElementException for a function name the definition lacks. The
        // argument goes in as a one-element list.
        module.definition().asyncFunctions.getValue(function)(listOf(argument), promise)
        // Waits up to 10 seconds, idling the main looper so work posted to it runs, and sleeping
        // 20 ms so background threads can progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (outcomes.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // single() throws if nothing arrived by the deadline or more than one outcome did, so a
        // stalled call fails instead of hanging.
        return outcomes.single()
    }

    /**
     * appContext is set before the definition's create hook runs, so that hook sees the given
     * context, or null.
     */
    private fun created(context: android.content.Context?) = AppAttestModule().apply {
        appContext = AppContext(context)
        definition().onCreate()
    }

    /** Whether [signature] (r || s in base64, as the module gives it) is [certificate]'s key's over [data]. */
    private fun verifies(certificate: X509Certificate, data: String, signature: String): Boolean {
        // The module gives the raw r and s halves, 64 bytes together, but the JCA verifier wants a
        // DER SEQUENCE of two INTEGERs.
        val raw = Base64.decode(signature, Base64.NO_WRAP)
        // BigInteger(1, ...) reads each 32-byte half as unsigned. Without it, a half starting with
        // a byte of 0x80 or above would become negative.
        val der = DERSequence(arrayOf(ASN1Integer(BigInteger(1, raw.copyOf(32))), ASN1Integer(BigInteger(1, raw.copyOfRange(32, 64)))))
        // verify returns false for a signature that does not match, rather than throwing.
        return Signature.getInstance("SHA256withECDSA").run { initVerify(certificate.publicKey); update(data.toByteArray()); verify(der.encoded) }
    }

    private fun chain(json: JsonArray) = json.map {
        // Each element is one base64 DER certificate, kept in order, so index 0 is the leaf.
        CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(it.asString, Base64.NO_WRAP).inputStream()) as X509Certificate
    }

    @Test
    fun integrityTokensAnswerTheNonceAndNeedAContext() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val module = created(app)
        assertEquals("AppAttestModule", module.definition().name)
        val token = call(module, "requestIntegrityToken", "bm9uY2Utbm9uY2Utbm9uY2U").single() as String
        // The token decodes as URL-safe base64 JSON, and its requestDetails object carries the
        // nonce and requesting package.
        val details = JsonParser.parseString(String(Base64.decode(token, Base64.URL_SAFE))).asJsonObject.getAsJsonObject("requestDetails")
        // Comparing pairs reports both values in one failure message.
        assertEquals("bm9uY2Utbm9uY2Utbm9uY2U" to app.packageName, details["nonce"].asString to details["requestPackageName"].asString)
        // Without a context the module has no integrity manager to ask.
        assertEquals(listOf("APPATTEST_ERROR", "IntegrityManager not initialized"), call(created(null), "requestIntegrityToken", "nonce"))
    }

    @Test
    fun anAttestedKeySignsAssertionsAndTheTokenTravelsWithItsChain() {
        val module = created(ApplicationProvider.getApplicationContext())
        // Without the keystore the key functions are rejected.
        assertEquals("APPATTEST_ERROR", call(module, "attestKey", "challenge-1")[0])
        Security.addProvider(StandInKeyStore())
        try {
            val attested = call(module, "attestKey", "challenge-1")
            // attestKey resolves with a JSON array string of base64 certificates, leaf first.
            val chain = chain(JsonParser.parseString(attested.single() as String).asJsonArray)
            // verify throws if the leaf was not signed by the root's key, which fails the test.
            chain[0].verify(chain[1].publicKey)
            // getExtensionValue returns the DER of the extension's OCTET STRING, and parsing it
            // yields the raw challenge bytes.
            assertEquals("challenge-1", String(ASN1OctetString.getInstance(chain[0].getExtensionValue(StandInKeyStore.ATTESTATION.id)).octets))
            assertTrue(verifies(chain[0], "payload", call(module, "generateAssertion", "payload").single() as String))
            // decryptIntegrityToken resolves with a JSON object string holding token, signature
            // and certificateChain.
            val decrypted = JsonParser.parseString(call(module, "decryptIntegrityToken", "token-1").single() as String).asJsonObject
            assertEquals("token-1", decrypted["token"].asString)
            assertTrue(verifies(chain[0], "token-1", decrypted["signature"].asString))
            // X509Certificate equality compares encodings, so this needs the same certificates in
            // the same order.
            assertEquals(chain, chain(decrypted.getAsJsonArray("certificateChain")))
        } finally {
            // Removed in finally so a failed assertion does not leave it registered. The first
            // call in this test expects no keystore.
            Security.removeProvider("AndroidKeyStore")
        }
    }
}
