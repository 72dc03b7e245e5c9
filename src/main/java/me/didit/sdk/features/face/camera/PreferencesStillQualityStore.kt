/*
 * Caches still JPEG quality per camera in a process-wide map shared by all instances, backed by
 * SharedPreferences. get checks the map first, then storage, and caches any stored value it finds.
 */
package me.didit.sdk.features.face.camera

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

/** Process-wide cache plus SharedPreferences persistence. */
internal class PreferencesStillQualityStore(context: Context) : StillQualityStore {
    private val preferences: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    override fun get(cameraId: String): Int? {
        memory[cameraId]?.let { return it }
        val key = key(cameraId)
        if (!preferences.contains(key)) return null
        return preferences.getInt(key, 0).also { memory[cameraId] = it }
    }

    override fun put(cameraId: String, quality: Int) {
        // Skips the disk write when the map already held this same quality.
        if (memory.put(cameraId, quality) == quality) return
        preferences.edit().putInt(key(cameraId), quality).apply()
    }

    /**
     * The key includes Build.FINGERPRINT, so values saved under a different system build are not
     * found.
     */
    private fun key(cameraId: String): String = KEY_PREFIX + Build.FINGERPRINT + "|" + cameraId

    private companion object {
        const val PREFERENCES = "me.didit.sdk.face_camera"
        const val KEY_PREFIX = "still_jpeg_quality|"
        val memory = ConcurrentHashMap<String, Int>()
    }
}
