/*
 * Registers a key pair generator and a key store that share one alias-keyed map in the companion
 * object. A key made through KeyPairGenerator.getInstance("EC", provider) can then be read back by
 * any "AndroidKeyStore" KeyStore instance. The generator must be initialized with a spec before
 * generateKeyPair. The store only reads and deletes, and every setter throws. Each generation
 * makes a fresh root key and certificate, so the chains of different aliases never share a root.
 * The map is static and therefore keeps entries after the provider is removed from Security.
 */
package expo.modules.appattestmodule

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

/**
 * The JVM has no Android Keystore: this stands in for its provider, "AndroidKeyStore", for the
 * tests that register it. Its EC key pair generator takes a [KeyGenParameterSpec] and makes the
 * key in memory with an EC provider the JVM has; the key store returns the key and a two-certificate
 * chain, a root and a leaf for the key whose extension [ATTESTATION] holds the spec's attestation
 * challenge as an octet string. No hardware and no real attestation is involved.
 */
class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
    /**
     * The JCA instantiates these class names reflectively, so both nested classes need public
     * no-argument constructors.
     */
    init {
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    /**
     * Holds the spec given to initialize until generateKeyPair reads it.
     */
    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        /**
         * Size-only initialization is refused, because the alias and challenge can only come from
         * a spec.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec type other than KeyGenParameterSpec fails this cast with
            // ClassCastException.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            // Throws IllegalStateException when generation comes before initialize.
            val spec = checkNotNull(spec) { "not initialized" }
            // The key's curve comes from the spec's algorithmParameterSpec. A null or
            // non-ECGenParameterSpec value fails the cast.
            val keys = pair(spec.algorithmParameterSpec as ECGenParameterSpec)
            // The root is always secp256r1, whatever curve the key uses.
            val root = pair(ECGenParameterSpec("secp256r1"))
            val rootCert = certificate("CN=Stand-in attestation root", root.public, "CN=Stand-in attestation root", root.private, null)
            // The leaf names the root as issuer and is signed with the root's private key, so
            // leaf.verify(root.publicKey) succeeds. Only the leaf gets the challenge, and a null
            // challenge adds no extension.
            val leaf = certificate("CN=Android Keystore Key", keys.public, "CN=Stand-in attestation root", root.private, spec.attestationChallenge)
            // Replaces any earlier entry under the same alias; the chain is stored leaf first.
            entries[spec.keystoreAlias] = keys.private to arrayOf(leaf, rootCert)
            return keys
        }

        /**
         * getInstance("EC") takes the highest-priority provider with EC. Security.addProvider
         * appends at the lowest priority, so this resolves to the JVM's own EC generator rather
         * than this one.
         */
        private fun pair(curve: ECGenParameterSpec) = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()

        private fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, challenge: ByteArray?): X509Certificate {
            // ecdsa-with-SHA256, matching the SHA256withECDSA signer below. The same identifier
            // goes in the TBS part and in the outer certificate.
            val algorithm = AlgorithmIdentifier(ASN1ObjectIdentifier("1.2.840.10045.4.3.2"))
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger.valueOf(System.nanoTime())))
                setIssuer(X500Name(issuer))
                setSubject(X500Name(subject))
                setStartDate(Time(Date()))
                // Valid from now for 86,400,000 ms, which is 24 hours.
                setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000L)))
                // A public key's encoded form is its X.509 SubjectPublicKeyInfo DER, parsed back
                // into that structure.
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(key.encoded)))
                setSignature(algorithm)
                // The extension is marked non-critical.
                challenge?.let { setExtensions(Extensions(Extension(ATTESTATION, false, DEROctetString(it)))) }
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(signer)
                update(tbs.encoded)
                sign()
            }
            // Assembles Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm,
            // signatureValue BIT STRING }.
            val der = DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
            // Parsing through CertificateFactory turns the DER into a standard X509Certificate.
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * Does nothing, so load(null) works; nothing is ever read from or written to a stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        /**
         * Returns a copy so callers cannot change the stored chain.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.second?.copyOf()
        /**
         * The first chain element is the leaf.
         */
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second?.first()
        /**
         * Only the leaf is matched, so the root certificate never maps back to an alias.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.second.first() == cert }?.key
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        /**
         * Every stored entry is a key entry, and none is certificate-only.
         */
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Removes the entry from the shared map, so later lookups for that alias return null.
         */
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = readOnly()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = readOnly()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()
        private fun readOnly(): Nothing = throw UnsupportedOperationException("keys are made by the key pair generator")
    }

    companion object {
        /** The OID of the Android attestation extension, which holds the challenge here. */
        val ATTESTATION = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")
        /**
         * Static and shared by every Generator and Store. ConcurrentHashMap allows access from
         * several threads without extra locking.
         */
        private val entries: MutableMap<String, Pair<PrivateKey, Array<Certificate>>> = ConcurrentHashMap()
    }
}
