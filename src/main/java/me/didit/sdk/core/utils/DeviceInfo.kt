/*
 * Builds a snapshot of the running device (OS, maker, model, screen metrics and an emulator guess)
 * and serializes it with Gson under the snake_case keys set by SerializedName. current reads Build
 * and the context's display metrics, isRunningOnEmulator matches build strings against known
 * emulator markers, and toJson turns the result into a JSON string.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** Device profile sent with session events as the `device_info` JSON field. */
data class DeviceInfo(
    @SerializedName("platform") val platform: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("api_level") val apiLevel: Int,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("screen_width") val screenWidth: Int,
    @SerializedName("screen_height") val screenHeight: Int,
    @SerializedName("screen_density") val screenDensity: Float,
    @SerializedName("is_emulator") val isEmulator: Boolean,
) {
    /**
     * Keys come from the SerializedName annotations, so renaming a Kotlin property does not change
     * the JSON.
     */
    fun toJson(): String = gson.toJson(this)

    companion object {
        // One shared instance; a built Gson is thread-safe, so calls from several threads need no
        // locking.
        private val gson = Gson()

        /** The profile of this device, with the screen metrics of [context]. */
        fun current(context: Context): DeviceInfo {
            // Width and height are pixels of the current display metrics, so a rotated device
            // reports them swapped.
            val metrics = context.resources.displayMetrics
            return DeviceInfo(
                platform = "android",
                osVersion = Build.VERSION.RELEASE ?: "",
                apiLevel = Build.VERSION.SDK_INT,
                manufacturer = Build.MANUFACTURER ?: "",
                model = Build.MODEL ?: "",
                screenWidth = metrics.widthPixels,
                screenHeight = metrics.heightPixels,
                screenDensity = metrics.density,
                isEmulator = isRunningOnEmulator(),
            )
        }

        /** True when the build properties are those of an emulator image. */
        fun isRunningOnEmulator(): Boolean {
            // orEmpty turns a missing build string into empty text so none of the checks below can
            // throw; any single match marks an emulator.
            val fingerprint = Build.FINGERPRINT.orEmpty()
            val model = Build.MODEL.orEmpty()
            val product = Build.PRODUCT.orEmpty()
            val hardware = Build.HARDWARE.orEmpty()
            return fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                fingerprint.contains("emulator") ||
                model.contains("google_sdk") ||
                model.contains("Emulator") ||
                model.contains("Android SDK built for") ||
                Build.MANUFACTURER.orEmpty().contains("Genymotion") ||
                (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic")) ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("simulator") ||
                hardware == "goldfish" ||
                hardware == "ranchu"
        }
    }
}
