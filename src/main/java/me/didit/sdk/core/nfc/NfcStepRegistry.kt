/*
 * Finds the optional NFC module at runtime by instantiating two fixed class names through
 * reflection, so core code needs no compile-time reference to it. hasDeviceNfcSupport and Render
 * each run their own load. Any load failure becomes null, which turns into false for the support
 * check and into CoreOnlyNfcRenderer for rendering.
 */
package me.didit.sdk.core.nfc

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/** Core-side loader for the optional NFC module. */
object NfcStepRegistry {
    const val CHIP_PROTOCOLS_HEADER: String = "X-Didit-Nfc-Protocols"
    const val CHIP_PROTOCOLS: String = "icao,jpki"

    private const val DEFAULT_RENDERER_CLASS: String =
        "me.didit.sdk.features.nfc.DefaultNfcStepRenderer"
    private const val DEFAULT_SUPPORT_PROVIDER_CLASS: String =
        "me.didit.sdk.features.nfc.DefaultNfcSupportProvider"

    /**
     * A new provider instance is created on every call, and nothing is cached between calls.
     */
    fun hasDeviceNfcSupport(context: Context): Boolean =
        loadSupportProvider()?.isAvailable(context) ?: false

    /** Renders the optional NFC module when present; otherwise renders a disabled state. */
    @Composable
    fun Render(
        featureNumber: Int,
        featureIndex: Int,
        onCancel: (() -> Unit)?,
        onAbort: () -> Unit,
        onStepCompleted: (SessionCurrentStep) -> Unit,
    ) {
        // remember keeps the loaded renderer for the life of this composition, so reflection runs
        // once when the step enters composition rather than on every recomposition.
        val renderer = remember { loadRenderer() ?: CoreOnlyNfcRenderer }
        // Arguments pass by position: featureNumber goes to stepIndex, featureIndex to stepCount,
        // onCancel to onRetry and onAbort to onExit.
        renderer.Render(featureNumber, featureIndex, onCancel, onAbort, onStepCompleted)
    }

    private fun loadRenderer(): NfcStepRenderer? {
        return try {
            val klass = Class.forName(DEFAULT_RENDERER_CLASS)
            // Setting isAccessible lets a non-public no-argument constructor be called. A class
            // without such a constructor throws NoSuchMethodException, which the generic catch
            // below handles.
            val ctor = klass.getDeclaredConstructor().apply { isAccessible = true }
            // A class that does not implement NfcStepRenderer yields null here, so the caller
            // falls back as if the module were absent.
            ctor.newInstance() as? NfcStepRenderer
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[NfcStepRegistry] NFC module is not present")
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcStepRegistry] Failed to load NFC module: ${e.message}")
            null
        }
    }

    private fun loadSupportProvider(): NfcSupportProvider? {
        return try {
            val klass = Class.forName(DEFAULT_SUPPORT_PROVIDER_CLASS)
            val ctor = klass.getDeclaredConstructor().apply { isAccessible = true }
            ctor.newInstance() as? NfcSupportProvider
        } catch (e: ClassNotFoundException) {
            // Unlike a missing renderer, a missing support provider is not logged.
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcStepRegistry] Failed to load NFC support provider: ${e.message}")
            null
        }
    }
}
