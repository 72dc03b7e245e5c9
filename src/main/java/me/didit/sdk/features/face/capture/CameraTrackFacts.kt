/*
 * Turns one snapshot of camera2 capture facts into two string-keyed maps: the current track
 * settings and the photo capabilities. trackSettings adds a plain value only when it is present,
 * and adds a mode key only when its support check passes. photoCapabilities derives image size
 * ranges from jpegSizes and fill-light modes from the flash and AE modes. The object has no
 * mutable state, so both methods can be called in any order and repeatedly.
 */
package me.didit.sdk.features.face.capture

import android.hardware.camera2.CameraCharacteristics

/**
 * Raw capture facts used to produce the camera track settings and photo
 * capabilities maps.
 */
internal class CameraTrackFacts(
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: Double? = null,
    val lensFacing: Int? = null,
    val aeAvailableModes: List<Int> = emptyList(),
    val aeLockAvailable: Boolean = false,
    val aeMode: Int? = null,
    val aeLock: Boolean? = null,
    val exposureTimeRangeNs: Pair<Long, Long>? = null,
    val exposureTimeNs: Long? = null,
    val aeCompensationRange: Pair<Int, Int>? = null,
    val aeCompensationStep: Float? = null,
    val aeCompensation: Int? = null,
    val sensitivityRange: Pair<Int, Int>? = null,
    val sensitivity: Int? = null,
    val awbAvailableModes: List<Int> = emptyList(),
    val awbLockAvailable: Boolean = false,
    val awbMode: Int? = null,
    val afAvailableModes: List<Int> = emptyList(),
    val afMode: Int? = null,
    val jpegSizes: List<Pair<Int, Int>> = emptyList(),
    val flashAvailable: Boolean = false,
) {
    /**
     * A mode key is written whenever its support check passes, even if the current mode is null.
     * For example, a null afMode with AUTO available still yields focusMode "none".
     */
    fun trackSettings(): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        width?.let { out["width"] = it }
        height?.let { out["height"] = it }
        frameRate?.let { out["frameRate"] = it }
        facingMode()?.let { out["facingMode"] = it }
        if (supportsExposureModes()) out["exposureMode"] = exposureMode()
        exposureTime()?.let { out["exposureTime"] = it }
        exposureCompensation()?.let { out["exposureCompensation"] = it }
        iso()?.let { out["iso"] = it }
        if (supportsWhiteBalanceModes()) out["whiteBalanceMode"] = whiteBalanceMode()
        if (supportsFocusModes()) out["focusMode"] = focusMode()
        return out
    }

    /**
     * The minimums start at Int.MAX_VALUE and the maximums at 0, so the first size sets both.
     * Sizes (640,480) and (1920,1080) give a width range of 640..1920 and a height range of
     * 480..1080.
     */
    fun photoCapabilities(): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        var minW = Int.MAX_VALUE
        var minH = Int.MAX_VALUE
        var maxW = 0
        var maxH = 0
        jpegSizes.forEach { (w, h) ->
            minW = minOf(minW, w)
            minH = minOf(minH, h)
            maxW = maxOf(maxW, w)
            maxH = maxOf(maxH, h)
        }
        // The emptiness check keeps the Int.MAX_VALUE seed out of the output. The zero check drops
        // the key only when every width is 0.
        if (jpegSizes.isNotEmpty() && (minW != 0 || maxW != 0)) out["imageWidth"] = settingsRange(maxW, minW)
        if (jpegSizes.isNotEmpty() && (minH != 0 || maxH != 0)) out["imageHeight"] = settingsRange(maxH, minH)
        fillLightModes().takeIf { it.isNotEmpty() }?.let { out["fillLightMode"] = it }
        return out
    }

    /**
     * The map is insertion-ordered, so the keys always come out as max, min, step.
     */
    private fun settingsRange(max: Int, min: Int): LinkedHashMap<String, Int> =
        linkedMapOf("max" to max, "min" to min, "step" to 1)

    /**
     * Each AE mode that names a flash behaviour maps to a string and all other modes are dropped.
     * The result follows the order of aeAvailableModes, and a repeated mode repeats its string.
     */
    private fun fillLightModes(): List<String> {
        if (!flashAvailable) return emptyList()
        return aeAvailableModes.mapNotNull {
            when (it) {
                CameraCharacteristics.CONTROL_AE_MODE_OFF -> "off"
                CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH -> "auto"
                CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH -> "flash"
                else -> null
            }
        }
    }

    /**
     * A null lensFacing, or any value other than front or back, leaves facingMode out.
     */
    private fun facingMode(): String? = when (lensFacing) {
        CameraCharacteristics.LENS_FACING_FRONT -> "user"
        CameraCharacteristics.LENS_FACING_BACK -> "environment"
        else -> null
    }

    /**
     * CONTROL_AE_MODE_OFF alone does not count. A device that lists only OFF and has no AE lock
     * reports no exposureMode.
     */
    private fun supportsExposureModes(): Boolean =
        aeLockAvailable || aeAvailableModes.any { it in AE_ON_MODES }

    /**
     * The order of the branches decides the result: AE off wins over a held lock, and a lock with
     * AE on gives "manual".
     */
    private fun exposureMode(): String = when {
        aeMode == CameraCharacteristics.CONTROL_AE_MODE_OFF -> METERING_NONE
        aeLock == true -> METERING_MANUAL
        else -> METERING_CONTINUOUS
    }

    /**
     * Returns null when the range is missing, has a zero end, or is a single value. Otherwise the
     * time is counted in units of 100 µs: 33,333,333 ns divided by 100,000 gives about 333.33.
     */
    private fun exposureTime(): Double? {
        val range = exposureTimeRangeNs ?: return null
        if (range.first == 0L || range.second == 0L || range.first == range.second) return null
        return exposureTimeNs?.toDouble()?.div(NANOSECONDS_PER_100_MICROSECONDS)
    }

    /**
     * Because the bounds are compared after multiplying by the step, a step of 0 makes every range
     * collapse. With a range of (-12,12), a step of about 1/3 and a compensation of 3, the result
     * is about 1.0 EV.
     */
    private fun exposureCompensation(): Double? {
        val range = aeCompensationRange ?: return null
        val step = aeCompensationStep ?: return null
        // A range that collapses to a single EV value is not adjustable.
        if (range.first * step == range.second * step) return null
        return aeCompensation?.let { (it * step).toDouble() }
    }

    /**
     * A null sensitivity leaves iso out even when the range can be adjusted.
     */
    private fun iso(): Int? {
        val range = sensitivityRange ?: return null
        if (range.first == range.second) return null
        return sensitivity
    }

    private fun supportsWhiteBalanceModes(): Boolean =
        awbLockAvailable || CameraCharacteristics.CONTROL_AWB_MODE_AUTO in awbAvailableModes

    /**
     * A null awbMode is treated as auto and gives "continuous". Every mode other than AUTO and
     * OFF, such as the presets, maps to "manual".
     */
    private fun whiteBalanceMode(): String = when (
        awbMode ?: CameraCharacteristics.CONTROL_AWB_MODE_AUTO
    ) {
        CameraCharacteristics.CONTROL_AWB_MODE_AUTO -> METERING_CONTINUOUS
        CameraCharacteristics.CONTROL_AWB_MODE_OFF -> METERING_NONE
        else -> METERING_MANUAL
    }

    private fun supportsFocusModes(): Boolean =
        afAvailableModes.any { it in AF_KNOWN_MODES }

    /**
     * EDOF counts as a known mode for the support check but falls through to "none" here, as a
     * null afMode does.
     */
    private fun focusMode(): String = when (afMode) {
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> METERING_CONTINUOUS
        CameraCharacteristics.CONTROL_AF_MODE_AUTO,
        CameraCharacteristics.CONTROL_AF_MODE_MACRO -> METERING_SINGLE_SHOT
        CameraCharacteristics.CONTROL_AF_MODE_OFF -> METERING_MANUAL
        else -> METERING_NONE
    }

    private companion object {
        const val METERING_CONTINUOUS = "continuous"
        const val METERING_MANUAL = "manual"
        const val METERING_NONE = "none"
        const val METERING_SINGLE_SHOT = "single-shot"
        /**
         * 100,000 ns is 100 µs, the unit that exposureTime reports in.
         */
        const val NANOSECONDS_PER_100_MICROSECONDS = 100_000.0

        val AE_ON_MODES = setOf(
            CameraCharacteristics.CONTROL_AE_MODE_ON,
            CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH,
            CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
            CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE,
        )

        val AF_KNOWN_MODES = setOf(
            CameraCharacteristics.CONTROL_AF_MODE_OFF,
            CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            CameraCharacteristics.CONTROL_AF_MODE_MACRO,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CameraCharacteristics.CONTROL_AF_MODE_EDOF,
        )
    }
}
