package me.didit.sdk.features.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import me.didit.sdk.core.utils.SdkLogger

/**
 * Production [LocationDevice] backed by the framework [LocationManager].
 *
 * Collection only ever follows the grant: an approximate grant never reads the GPS provider,
 * and the passive provider is never used.
 */
class AndroidLocationDevice(
    private val context: Context,
) : LocationDevice {

    /**
     * The manager may be null; then services read as disabled, no provider is usable and collect
     * returns null.
     */
    private val manager = ContextCompat.getSystemService(context, LocationManager::class.java)

    /**
     * Optional: lets [promptBlocked] tell a permanent denial from a refusal that can still be
     * asked again. Without it nothing is ever reported as blocked.
     */
    var activity: Activity? = null

    /**
     * Optional prompt capability used by [requestPermission]. Without it no permission is
     * requested and an empty result is returned.
     */
    var permissionPrompt: (suspend (Array<String>) -> Map<String, Boolean>)? = null

    override fun grant(): LocationGrant = when {
        // Fine is checked first so a host holding both permissions is reported as precise.
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationGrant.PRECISE
        isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationGrant.APPROXIMATE
        else -> LocationGrant.NONE
    }

    override fun permissionDeclared(): Boolean {
        val declared = try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
                .orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            return true // cannot read the manifest -> treat the permission as declared
        }
        // Declaring either the fine or the coarse permission is enough.
        return declared.any { it in PERMISSIONS }
    }

    override suspend fun requestPermission(): Map<String, Boolean> =
        permissionPrompt?.invoke(PERMISSIONS) ?: emptyMap()

    override fun servicesEnabled(): Boolean =
        manager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

    override fun hasProvider(grant: LocationGrant): Boolean = providers(grant).isNotEmpty()

    override fun promptBlocked(): Boolean {
        val activity = this.activity ?: return false
        // Once either permission is held, the prompt is not considered blocked.
        if (grant() != LocationGrant.NONE) return false
        // With a rationale available the user has declined but may still be asked once more;
        // without one for any permission the dialog will no longer be shown.
        return PERMISSIONS.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    override suspend fun collect(
        timeoutMs: Long,
        targetAccuracyM: Int,
        onProgress: (Float?) -> Unit,
    ): LocationFix? {
        // Providers are read from the grant at call time, so a grant change takes effect on the
        // next collection.
        val manager = this.manager ?: return null
        val providers = providers(grant())

        var best: Location? = null
        // On timeout the flow is cancelled, which runs awaitClose and removes the listener; best
        // keeps whatever was streamed before the deadline.
        withTimeoutOrNull(timeoutMs) {
            callbackFlow {
                // Updates arrive on the main executor; a fix that cannot be queued is dropped
                // rather than blocking that thread.
                val listener = LocationListenerCompat { trySend(it) }
                val request = LocationRequestCompat.Builder(UPDATE_INTERVAL_MS)
                    .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
                    .build()

                // With no usable provider nothing registers, so the flow waits out the whole
                // timeout and collect returns null.
                for (provider in providers) {
                    // One provider that fails to register must not take the rest of the
                    // chain down with it.
                    try {
                        LocationManagerCompat.requestLocationUpdates(
                            manager, provider, request, ContextCompat.getMainExecutor(context), listener
                        )
                    } catch (cause: SecurityException) {
                        if (SdkLogger.isEnabled) {
                            Log.w("DiditSDK", "[Location] $provider refused: ${cause.message}")
                        }
                    } catch (cause: IllegalArgumentException) {
                        if (SdkLogger.isEnabled) {
                            Log.w("DiditSDK", "[Location] $provider unavailable: ${cause.message}")
                        }
                    }
                }
                awaitClose {
                    try {
                        LocationManagerCompat.removeUpdates(manager, listener)
                    } catch (cause: SecurityException) {
                        if (SdkLogger.isEnabled) {
                            Log.w("DiditSDK", "[Location] Listener cleanup refused: ${cause.message}")
                        }
                    }
                }
            }.first { fix ->
                if (isBetter(fix, best)) {
                    best = fix
                    onProgress(accuracyOrNull(fix))
                }
                // Stops only once the best fix so far has a measured accuracy within the target,
                // e.g. with target 20 the fixes 50 m, 30 m, 15 m end collection at 15 m. Fixes
                // without accuracy never end it early.
                best?.let { accuracyOrNull(it) }?.let { it <= targetAccuracyM } ?: false
            }
        }
        // A streamed fix cut short by the deadline still beats no fix.
        return best?.toFix()
    }

    /** The enabled providers usable under [grant]. */
    private fun providers(grant: LocationGrant): List<String> {
        if (grant == LocationGrant.NONE) return emptyList() // never touch the provider APIs ungranted
        val enabled = manager?.getProviders(/* enabledOnly = */ true).orEmpty()
        return enabled.filter {
            it != LocationManager.PASSIVE_PROVIDER &&
                // GPS is precise by nature: a coarse-only host must never be able to read it.
                (grant == LocationGrant.PRECISE || it != LocationManager.GPS_PROVIDER)
        }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

        /** Name of the fused location provider. */
        private const val FUSED_PROVIDER = "fused"

        /** Requested interval between location updates. */
        private const val UPDATE_INTERVAL_MS = 1000L

        /**
         * Whether [candidate] should replace [current] as the best fix seen so far.
         *
         * A candidate without a measured accuracy never replaces an existing fix.
         */
        internal fun isBetter(candidate: Location, current: Location?): Boolean {
            if (current == null) return true
            val candidateAccuracy = accuracyOrNull(candidate) ?: return false
            val currentAccuracy = accuracyOrNull(current)
            // Ties replace the current fix, so of two 10 m fixes the later one is kept.
            return currentAccuracy == null || candidateAccuracy <= currentAccuracy
        }

        private fun accuracyOrNull(location: Location): Float? =
            location.accuracy.takeIf { location.hasAccuracy() }

        internal fun Location.toFix(): LocationFix = LocationFix(
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyOrNull(this),
            timeMillis = time,
            elapsedRealtimeMs = elapsedRealtimeNanos.takeIf { it > 0 }?.let { it / 1_000_000 },
            altitudeM = altitude.takeIf { hasAltitude() },
            speedMps = speed.takeIf { hasSpeed() },
            headingDeg = bearing.takeIf { hasBearing() },
            source = when (provider) {
                LocationManager.GPS_PROVIDER -> "gps"
                LocationManager.NETWORK_PROVIDER -> "network"
                FUSED_PROVIDER -> "fused"
                else -> "unknown"
            },
            isMock = LocationCompat.isMock(this),
        )
    }
}
