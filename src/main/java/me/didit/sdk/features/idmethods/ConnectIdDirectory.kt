package me.didit.sdk.features.idmethods

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Collator
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.SdkEnvironment
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.WalletProvider
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the ConnectID participants directory at runtime; banks qualify only
 * when they hold BOTH an active `ConnectID Claims` certification with every
 * required variant and an active `Redirect` certification with `FAPI2 Adv. OP
 * w/Private Key, PAR` for the same authorisation server. Authorisation servers
 * holding a `Fallback Identity Service Provider` certification are excluded.
 * An offline or unreadable directory yields a failed result. No caching and no
 * hardcoded fallback.
 */
internal object ConnectIdDirectory {
    private const val SANDBOX_PARTICIPANTS =
        "https://data.directory.sandbox.connectid.com.au/participants"
    private const val PRODUCTION_PARTICIPANTS =
        "https://data.directory.connectid.com.au/participants"
    /** Conformance participants URL bound to one OIDF alias. */
    private val CONFORMANCE_PARTICIPANTS = Regex(
        "^https://api\\.sandbox\\.connectid\\.com\\.au/oidf-conformance/participants" +
            "\\?alias=a/[A-Za-z0-9._-]{1,128}$"
    )
    private const val CLAIMS_PROFILE = "ConnectID Claims"
    private const val FAPI2_VARIANT = "FAPI2 Adv. OP w/Private Key, PAR"
    private const val REDIRECT_PROFILE = "Redirect"
    private const val MANUAL_VARIANT = "Fallback Identity Service Provider"
    private val DEFAULT_CLAIMS = listOf("given_name", "family_name", "birthdate")
    private val NAME_CLAIMS = setOf("given_name", "middle_name", "family_name")

    /** Provider id for ConnectID. */
    const val PROVIDER_ID = "connectid"

    /** Production unless the session is staging, which routes to sandbox. */
    fun participantsUrl(
        environment: SdkEnvironment = ApiConfig.environment,
        override: String? = null,
    ): String = ApiConfig.connectIdParticipantsOverride ?: participantsOverride(override, environment)
        ?: if (environment == SdkEnvironment.STAGING) SANDBOX_PARTICIPANTS else PRODUCTION_PARTICIPANTS

    /**
     * Override of the participants URL: honored only on staging AND only when
     * it is a conformance participants URL, so production traffic can never
     * be redirected.
     */
    fun participantsOverride(value: String?, environment: SdkEnvironment): String? {
        if (value == null || environment != SdkEnvironment.STAGING) return null
        // The pattern is anchored at both ends and the alias is limited to 1–128 safe characters.
        return value.takeIf { CONFORMANCE_PARTICIPANTS.matches(it) }
    }

    /**
     * Claims a bank must certify: the provider's required claims, else its
     * claims, else the default bank set.
     */
    fun bankClaims(provider: WalletProvider): List<String> =
        provider.requiredClaims ?: provider.claims ?: DEFAULT_CLAIMS

    /** A name claim swaps in the directory's composite `name` variant. */
    fun profileVariants(claims: List<String>): Set<String> =
        if (claims.any { it in NAME_CLAIMS }) setOf("name") + claims.filterNot { it in NAME_CLAIMS }
        else claims.toSet()

    suspend fun banks(
        participantsOverride: String? = null,
        claims: List<String>? = null,
    ): Result<List<ConnectIdBank>> = withContext(Dispatchers.IO) {
        // Network, HTTP status and parse errors all end up as Result.failure instead of
        // propagating.
        runCatching {
            val request = Request.Builder()
                .url(participantsUrl(override = participantsOverride))
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "ConnectID participants answered ${response.code}" }
                // A missing body becomes "", which is not an array and therefore fails in parse.
                parse(response.body?.string().orEmpty(), today(), claims)
            }
        }.onFailure {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[ConnectIdDirectory] Participants could not be read: ${it.message}")
            }
        }
    }

    fun parse(
        json: String,
        today: Int,
        claims: List<String>? = null,
    ): List<ConnectIdBank> {
        val variants = profileVariants(claims ?: DEFAULT_CLAIMS)
        // The top level must be an array and each participant an object, otherwise parsing throws
        // and the whole result fails.
        val participants = JsonParser.parseString(json).asJsonArray
        val collator = Collator.getInstance()
        return participants
            .flatMap { participant ->
                participant.asJsonObject.array("AuthorisationServers")
            }
            .map { it.asJsonObject }
            .mapNotNull { server ->
                val certifications = server
                    .array("AuthorisationServerCertifications")
                    .map { it.asJsonObject }
                    .filter { it.string("Status") == "Certified" && it.isCurrent(today) }
                val claimProfiles = certifications
                    .filter { it.string("ProfileType") == CLAIMS_PROFILE }
                    .mapNotNull { it.string("ProfileVariant") }
                val id = server.string("AuthorisationServerId")
                val name = server.string("CustomerFriendlyName")
                when {
                    // Servers without an id or display name are dropped, not reported as errors.
                    id.isNullOrBlank() || name.isNullOrBlank() -> null
                    // Servers certified as fallback identity service
                    // providers are excluded.
                    certifications.any { it.string("ProfileVariant") == MANUAL_VARIANT } -> null
                    // Every required variant must appear among this server's current Claims
                    // certifications.
                    !claimProfiles.containsAll(variants) -> null
                    // ConnectID-Claims certification alone is not enough: the
                    // Redirect FAPI2/PAR certification is required as well.
                    !certifications.any {
                        it.string("ProfileType") == REDIRECT_PROFILE &&
                            it.string("ProfileVariant") == FAPI2_VARIANT
                    } -> null
                    else -> ConnectIdBank(
                        id = id,
                        name = name,
                        logoUrl = server.string("CustomerFriendlyLogoUri")
                            ?.takeIf { it.startsWith("https://") },
                    )
                }
            }
            .sortedWith { a, b -> collator.compare(a.name, b.name) }
    }

    /** Current-date gate; dates are dd/MM/yyyy strings, fail-closed. */
    private fun JsonObject.isCurrent(today: Int): Boolean {
        // A missing or unparseable date rejects the certification rather than assuming it is
        // current.
        val start = day(string("CertificationStartDate")) ?: return false
        val end = day(string("CertificationExpirationDate")) ?: return false
        // Both ends are inclusive, so a certification is current on its start and expiration days.
        return start <= today && today <= end
    }

    private fun day(text: String?): Int? {
        val parts = text?.split("/")?.mapNotNull { it.trim().toIntOrNull() } ?: return null
        if (parts.size != 3) return null
        // Packs the date as yyyyMMdd so integer order matches date order, e.g. "03/07/2024"
        // becomes 20240703. Anything that does not yield exactly three numeric parts is rejected.
        return parts[2] * 10000 + parts[1] * 100 + parts[0]
    }

    internal fun today(): Int {
        val calendar = Calendar.getInstance()
        // Calendar months are zero-based, hence the +1. The result is packed the same way as day()
        // and uses the device's default time zone.
        return calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * A missing or non-array field reads as empty, so that server or participant simply
     * contributes nothing.
     */
    private fun JsonObject.array(name: String): JsonArray =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    /**
     * Missing, JSON null, object or array values read as null. Numbers and booleans come back in
     * their string form.
     */
    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
