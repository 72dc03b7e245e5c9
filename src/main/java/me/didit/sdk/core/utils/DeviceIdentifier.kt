/*
 * Builds a device-fingerprint payload for an Android app from several identifiers of differing
 * stability. Two random UUIDs are kept in private shared preferences. It also uses a per-app hash
 * of ANDROID_ID, a hash of the Widevine device unique id, a hash of build attributes and an
 * optional Play Integrity token fetched by reflection. Each value is cached in a volatile field
 * after its first success, so later calls in the same process skip the preferences, settings or
 * DRM lookups. makePayload gathers all of these with integrity evidence into one map, and
 * makePayloadOnIo runs that work on the IO dispatcher.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.integrity.DeviceIntegrity
import me.didit.sdk.core.integrity.SignalsEvidence

/**
 * getDeviceId, getPersistentDeviceId and compositeHash all lock on this object, so they serialize
 * against each other only on their first, uncached call.
 */
object DeviceIdentifier {

    /**
     * Both stored ids live in this one preferences file, under separate keys, so resetting one key
     * leaves the other id intact.
     */
    private const val PREF_NAME = "didit_sdk_prefs"
    /** Preference key of the legacy device id. */
    private const val KEY_DEVICE_ID_LEGACY = "device_id"
    /** Install-scoped persistent id for the signals bundle. */
    private const val KEY_PERSISTENT_ID_V2 = "persistent_device_id_v2"

    /** Value some OEM builds return for broken ANDROID_ID; treat as absent. */
    private const val SSAID_FALLBACK_BUG_VALUE = "9774d56d682e549c"

    /** Widevine DRM system ID. */
    private val WIDEVINE_UUID = UUID(
        0xedef8ba979d64aceUL.toLong(),
        0xa3c827dcd51d21edUL.toLong(),
    )

    /**
     * Stable random per-install UUID used as the legacy `device_id`. Kept distinct from
     * [getPersistentDeviceId] so `KEY_DEVICE_ID_LEGACY` continues to point at its own pref.
     */
    @Volatile
    private var cachedDeviceId: String? = null

    @Volatile
    private var cachedPersistentId: String? = null

    /**
     * Set only on success; a null result is not cached, so settings are read again on the next
     * call.
     */
    @Volatile
    private var cachedSsaid: String? = null

    /**
     * Like cachedSsaid, stays null after a failure, so every later call retries MediaDrm.
     */
    @Volatile
    private var cachedWidevineId: String? = null

    @Volatile
    private var cachedCompositeHash: String? = null

    /**
     * Double-checked locking: the first read avoids the lock once cached, and the second read
     * inside the lock stops two threads from each generating and storing a different UUID.
     */
    fun getDeviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        synchronized(this) {
            cachedDeviceId?.let { return it }
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY_DEVICE_ID_LEGACY, null) ?: run {
                val newId = UUID.randomUUID().toString()
                // apply() writes in the background, and the in-memory cache returns this same id
                // for the rest of the process.
                prefs.edit().putString(KEY_DEVICE_ID_LEGACY, newId).apply()
                newId
            }
            cachedDeviceId = id
            return id
        }
    }

    /**
     * Stable per-installation id sent to the backend as `persistent_id` inside the signals bundle.
     * Generated once and persisted under [KEY_PERSISTENT_ID_V2].
     */
    fun getPersistentDeviceId(context: Context): String {
        cachedPersistentId?.let { return it }
        synchronized(this) {
            cachedPersistentId?.let { return it }
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // A missing key generates the id once; an existing key is reused across launches until
            // app data is cleared.
            val id = prefs.getString(KEY_PERSISTENT_ID_V2, null) ?: run {
                val fresh = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_PERSISTENT_ID_V2, fresh).apply()
                fresh
            }
            cachedPersistentId = id
            return id
        }
    }

    /**
     * Returns a 32-char lowercase-hex SSAID derived from `ANDROID_ID` plus the package name.
     * Returns null when `ANDROID_ID` is null, empty or carries the known broken OEM fallback
     * ([SSAID_FALLBACK_BUG_VALUE]).
     */
    fun ssaid(context: Context): String? {
        cachedSsaid?.let { return it }
        return try {
            val raw = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // In these cases nothing is cached, so each call repeats the settings query.
            if (raw.isNullOrEmpty() || raw == SSAID_FALLBACK_BUG_VALUE) {
                null
            } else {
                // Prefixing the package name gives apps that see the same ANDROID_ID different
                // digests.
                val combined = "${context.packageName}:$raw"
                // sha256 yields 64 hex chars, and the first 32 (16 bytes) are kept.
                val digest = sha256(combined).take(32)
                cachedSsaid = digest
                digest
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads the Widevine DRM `deviceUniqueId`, hashes it with SHA-256 and returns the first 32 hex
     * chars. Returns null if MediaDrm cannot be constructed or the property is unavailable.
     */
    fun widevineId(): String? {
        cachedWidevineId?.let { return it }
        return try {
            // The constructor throws if the scheme is unsupported, which the outer catch turns
            // into null.
            val drm = MediaDrm(WIDEVINE_UUID)
            // The finally block releases the DRM session even when reading the property throws.
            val idBytes = try {
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    @Suppress("DEPRECATION")
                    drm.release()
                } else {
                    @Suppress("DEPRECATION")
                    drm.release()
                }
            }
            // The raw bytes are hex-encoded before hashing, so the digest covers their text form.
            val id = sha256(idBytes.toHexString()).take(32)
            cachedWidevineId = id
            id
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reflective call into `com.google.android.play.core.integrity.IntegrityManager` so the SDK
     * stays Play-Core-library-optional. Returns null when the class is not on the classpath or the
     * request fails.
     */
    fun playIntegrityToken(context: Context, gcpProjectNumber: String, nonce: String): String? {
        // Blank inputs return null without touching reflection.
        if (gcpProjectNumber.isBlank() || nonce.isBlank()) return null
        return try {
            val factoryClazz = Class.forName(
                "com.google.android.play.core.integrity.IntegrityManagerFactory"
            )
            val create = factoryClazz.getMethod("create", Context::class.java)
            val manager = create.invoke(null, context.applicationContext) ?: return null

            val requestBuilderClazz = Class.forName(
                "com.google.android.play.core.integrity.IntegrityTokenRequest\$Builder"
            )
            val builder = requestBuilderClazz.getConstructor().newInstance()
            requestBuilderClazz.getMethod("setNonce", String::class.java)
                .invoke(builder, nonce)
            // A non-numeric project number makes toLong throw, and the catch turns that into null.
            requestBuilderClazz.getMethod("setCloudProjectNumber", Long::class.javaPrimitiveType)
                .invoke(builder, gcpProjectNumber.toLong())
            val request = requestBuilderClazz.getMethod("build").invoke(builder)

            val managerClazz = Class.forName("com.google.android.play.core.integrity.IntegrityManager")
            val requestTokenMethod = managerClazz.getMethod(
                "requestIntegrityToken",
                request!!::class.java.superclass
            )
            val task = requestTokenMethod.invoke(manager, request)

            val tasksClazz = Class.forName("com.google.android.gms.tasks.Tasks")
            val awaitMethod = tasksClazz.getMethod(
                "await",
                Class.forName("com.google.android.gms.tasks.Task"),
                Long::class.javaPrimitiveType,
                TimeUnit::class.java
            )
            // This blocks the calling thread for up to 5 seconds; Tasks.await throws on the main
            // thread or on timeout, and either case returns null.
            val response = awaitMethod.invoke(null, task, 5L, TimeUnit.SECONDS)

            val tokenClazz = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse")
            // A missing or non-String token gives null.
            val token = tokenClazz.getMethod("token").invoke(response)
            (token as? String)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Builds the composite hash from device-class build attributes.
     */
    fun compositeHash(): String {
        // Same double-checked locking as getDeviceId; the build attributes do not change while the
        // process runs, so computing them once is enough.
        cachedCompositeHash?.let { return it }
        synchronized(this) {
            cachedCompositeHash?.let { return it }
            val composite = computeDeviceClassCompositeHash(stableDeviceClassSignals())
            cachedCompositeHash = composite
            return composite
        }
    }

    /**
     * A null value, such as a missing ABI list, hashes as an empty string rather than failing.
     */
    private fun stableDeviceClassSignals(): Map<String, String?> = mapOf(
        "platform" to "android",
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "abi_list" to Build.SUPPORTED_ABIS?.joinToString(","),
    )

    /**
     * Sent as the payload's schema field.
     */
    private const val SCHEMA_VERSION = "didit-fp-v2"
    private const val SDK_VERSION = "4.16.2"

    /**
     * Canonical deviceFingerprint payload. A Play Integrity token is added only when both
     * [gcpProjectNumber] and [nonce] are non-blank and a token could be obtained.
     */
    fun makePayload(
        context: Context,
        gcpProjectNumber: String = "",
        nonce: String = ""
    ): Map<String, Any?> = makePayload(
        context = context,
        gcpProjectNumber = gcpProjectNumber,
        nonce = nonce,
        collector = SignalsEvidence.process
    )

    /**
     * The public overload passes SignalsEvidence.process as the collector; this one lets the
     * caller supply another evidence source.
     */
    internal fun makePayload(
        context: Context,
        gcpProjectNumber: String,
        nonce: String,
        collector: SignalsEvidence.Collector
    ): Map<String, Any?> {
        // Collected first, because its legacy reading feeds the integrity block and its evidence
        // goes in as a separate entry.
        val evidence = collector.collect()
        val payload = mutableMapOf<String, Any?>(
            "version" to 2,
            "schema" to SCHEMA_VERSION,
            "platform" to "android",
            "persistent_id" to getPersistentDeviceId(context),
            "legacy_id" to getDeviceId(context),
            "ssaid" to ssaid(context),
            "widevine_id" to widevineId(),
            "composite_hash" to compositeHash(),
            "hardware" to hardwareSignals(),
            "sdk_version" to SDK_VERSION,
            "integrity" to DeviceIntegrity.makeIntegrityBlock(
                context,
                evidence.reading.legacy
            ),
            "evidence" to evidence.evidence,
        )

        // The token key is added only on success; ssaid and widevine_id, by contrast, are always
        // present and may hold null.
        if (gcpProjectNumber.isNotBlank() && nonce.isNotBlank()) {
            playIntegrityToken(context, gcpProjectNumber, nonce)?.let {
                payload["play_integrity_token"] = it
            }
        }

        return payload
    }

    /** Coroutine-friendly wrapper that runs on [Dispatchers.IO]. */
    suspend fun makePayloadOnIo(context: Context): Map<String, Any?> =
        makePayloadOnIo(context, SignalsEvidence.process)

    /**
     * Blank project number and nonce are always passed, so payloads from this path never carry a
     * Play Integrity token.
     */
    internal suspend fun makePayloadOnIo(
        context: Context,
        collector: SignalsEvidence.Collector
    ): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            makePayload(
                context = context,
                gcpProjectNumber = "",
                nonce = "",
                collector = collector
            )
        }

    /**
     * Unlike the composite-hash inputs, this adds the build fingerprint, SDK level and release,
     * which change with OS updates and are sent only as plain values.
     */
    private fun hardwareSignals(): Map<String, Any?> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "fingerprint" to Build.FINGERPRINT,
        "sdk_int" to Build.VERSION.SDK_INT,
        "release" to Build.VERSION.RELEASE,
        "abi_list" to Build.SUPPORTED_ABIS.joinToString(",")
    )

    /**
     * Returns all 64 lowercase hex chars; callers truncate as needed.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        return bytes.toHexString()
    }

    /**
     * Masks each byte to 0..255 and splits it into nibbles, for example byte -1 gives 0xFF, which
     * becomes "ff", and 0x0A becomes "0a".
     */
    private fun ByteArray.toHexString(): String {
        val hexChars = CharArray(size * 2)
        forEachIndexed { index, byte ->
            val value = byte.toInt() and 0xFF
            hexChars[index * 2] = "0123456789abcdef"[value ushr 4]
            hexChars[index * 2 + 1] = "0123456789abcdef"[value and 0x0F]
        }
        return String(hexChars)
    }
}

/**
 * Joins the signals sorted by key as `key:value` pairs separated by `|` (null values become empty),
 * hashes the result with SHA-256 and returns the first 32 lowercase hex chars.
 */
fun computeDeviceClassCompositeHash(stable: Map<String, String?>): String {
    // Sorting makes the result independent of map order, for example {"b" to "x", "a" to null}
    // becomes "a:|b:x".
    val canonical = stable.toSortedMap().entries.joinToString("|") { "${it.key}:${it.value ?: ""}" }
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    val hexChars = CharArray(digest.size * 2)
    digest.forEachIndexed { index, byte ->
        val value = byte.toInt() and 0xFF
        hexChars[index * 2] = "0123456789abcdef"[value ushr 4]
        hexChars[index * 2 + 1] = "0123456789abcdef"[value and 0x0F]
    }
    // Keeps the first 32 hex chars, which are the first 16 digest bytes, matching the length used
    // by ssaid and widevineId.
    return String(hexChars).take(32)
}
