/*
 * Builds a fixed-order JSON record of capture environment signals. Gson keeps null values, so
 * unknown signals still appear as keys.
 */
package me.didit.sdk.core.appcheck

import com.google.gson.GsonBuilder
import me.didit.sdk.core.integrity.DeviceIntegrity

/**
 * Creates the canonical `capture_integrity` JSON string from [capture] and the
 * given environment signals.
 */
fun livenessCaptureIntegrity(
    capture: String,
    hooking: Boolean? = DeviceIntegrity.isHookingDetected(),
    emulator: Boolean? = DeviceIntegrity.isEmulator(),
    measuredAtMs: Long = System.currentTimeMillis(),
): String {
    // Only an explicit true adds a reason, and null counts as unknown. Example: hooking=true,
    // emulator=null gives reasons [injected_library] and frame_injection_suspected true; with no
    // reasons the flag is null, not false.
    val reasons = listOfNotNull(
        "injected_library".takeIf { hooking == true },
        "emulator_camera".takeIf { emulator == true },
    )
    return linkedMapOf(
        "version" to 1,
        "capture" to capture,
        "platform" to "android",
        "measured_at_ms" to measuredAtMs,
        "frame_injection_suspected" to reasons.takeIf { it.isNotEmpty() }?.let { true },
        "reasons" to reasons,
        "environment" to linkedMapOf("hooking" to hooking, "emulator" to emulator),
    ).let { GsonBuilder().serializeNulls().create().toJson(it) }
}
