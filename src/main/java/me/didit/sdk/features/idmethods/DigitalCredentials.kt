package me.didit.sdk.features.idmethods

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.credentials.CredentialManager
import androidx.credentials.DigitalCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetDigitalCredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import java.security.MessageDigest

/**
 * The bridge to Android's Credential Manager for digital wallets.
 *
 * Below API 28, or without Google Play Services, the method is not offered.
 */
internal object DigitalCredentials {
    /** The provider identifier of the Android wallet. */
    const val WALLET_ID: String = "google_wallet"

    /** The interaction name the backend uses for this method. */
    const val INTERACTION: String = "digital_credentials"

    /** The lowest API level on which the method is offered. */
    private const val MIN_SDK = 28

    /** Set by tests. Left null, availability is read from the device. */
    @get:VisibleForTesting
    @set:VisibleForTesting
    internal var availabilityOverride: Boolean? = null

    /**
     * Whether Credential Manager can carry the request on this device, read before the picker
     * opens.
     */
    fun isAvailable(): Boolean {
        // A test override wins over every device check, including the API level.
        availabilityOverride?.let { return it }
        if (Build.VERSION.SDK_INT < MIN_SDK) return false
        // Before the SDK has an application context, the wallet is reported unavailable.
        val context = DiditSdk.applicationContext ?: return false
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * Whether the digital wallet appears among a workflow's methods. Other providers are always
     * offered; the wallet only when [isAvailable].
     */
    fun isOffered(providerId: String): Boolean =
        providerId != WALLET_ID || isAvailable()

    /**
     * Asks the wallet for a credential, with the Activity the picker renders against.
     */
    suspend fun request(activity: Activity, requestJson: String): DigitalCredentialResult {
        val manager = CredentialManager.create(activity)
        val option = GetDigitalCredentialOption(requestJson)

        return try {
            val credential = manager.getCredential(
                context = activity,
                request = GetCredentialRequest(credentialOptions = listOf(option)),
            ).credential

            // A credential of another type, or one without JSON, maps to NoCredential rather than
            // throwing.
            val json = (credential as? DigitalCredential)?.credentialJson
            if (json != null) DigitalCredentialResult.Credential(json) else DigitalCredentialResult.NoCredential
        } catch (error: GetCredentialException) {
            // Only GetCredentialException is mapped. Any other throwable, coroutine cancellation
            // included, reaches the caller.
            failure(error)
        }
    }

    @VisibleForTesting
    fun failure(error: GetCredentialException): DigitalCredentialResult {
        if (SdkLogger.isEnabled) {
            // Only the exception type is logged, never its message.
            Log.d("DiditSDK", "[DigitalCredentials] Credential Manager refused: ${error.type}")
        }
        // Cancellation and interruption get their own results; every other failure type collapses
        // to NoCredential.
        return when (error) {
            is GetCredentialCancellationException -> DigitalCredentialResult.Cancelled
            is GetCredentialInterruptedException -> DigitalCredentialResult.Interrupted
            else -> DigitalCredentialResult.NoCredential
        }
    }

    private const val ORIGIN_PREFIX = "android:apk-key-hash:"

    /**
     * Computes the origin a verifier recomputes to check a credential's audience: the SHA-256
     * digest of the signing certificate in unpadded, unwrapped URL-safe Base64. It has to match
     * byte-for-byte.
     */
    fun androidOrigin(certificate: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate)
        // SHA-256 gives 32 bytes. In Base64 that is 43 characters without padding, or 44 with one
        // trailing "=", so NO_PADDING changes the origin string.
        return ORIGIN_PREFIX + Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** The origin of the host app, or null when its signing certificate cannot be read. */
    fun androidOrigin(context: Context): String? =
        signingCertificate(context)?.let { androidOrigin(it) }

    @Suppress("DEPRECATION")
    private fun signingCertificate(context: Context): ByteArray? {
        return try {
            val pm = context.packageManager
            // VERSION_CODES.P is API 28, the same as MIN_SDK.
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = pm.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                ).signingInfo ?: return null
                // What actually signed the APKs on disk. Under rotation, signingCertificateHistory
                // holds every key that could have, and the current one is last.
                if (signingInfo.hasMultipleSigners()) {
                    // With several signers, only the first listed certificate forms the origin.
                    signingInfo.apkContentsSigners?.firstOrNull()
                } else {
                    signingInfo.signingCertificateHistory?.lastOrNull()
                }
            } else {
                // Before API 28 the first reported signature is used.
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()
            }
            // The raw certificate encoding is what androidOrigin hashes.
            signature?.toByteArray()
        } catch (error: PackageManager.NameNotFoundException) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DigitalCredentials] Cannot read the signing certificate: ${error.message}")
            }
            null
        }
    }
}
