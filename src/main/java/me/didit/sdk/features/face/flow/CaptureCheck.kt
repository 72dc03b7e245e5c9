package me.didit.sdk.features.face.flow

/**
 * The verdict on one check (pose or quality) of the latest still.
 *
 * An unflagged reading uploads. A flagged one asks for a retake while
 * [maxRetakes] hasn't been reached, and uploads anyway once it has.
 */
internal class CaptureCheck(
    /** The reading as a JSON-ready map. */
    val reading: Map<String, Any?>,
    val flagged: Boolean,
    retakes: Int,
    val maxRetakes: Int,
) {
    val action: CaptureAction = when {
        !flagged -> CaptureAction.UPLOAD
        retakes < maxRetakes -> CaptureAction.RETAKE
        else -> CaptureAction.UPLOAD_AT_LIMIT
    }

    /**
     * Counts this shot: with no retakes yet it is attempt 1, and with maxRetakes 2 attempt 3
     * uploads at limit.
     */
    val attempt: Int = retakes + 1

    /**
     * The reading keys with action/attempt/maxRetakes laid over them, in
     * that order.
     */
    fun toDetails(): Map<String, Any?> = buildMap {
        putAll(reading)
        // Put after the reading, so these keys overwrite same-named reading keys.
        put("action", action.value)
        put("attempt", attempt)
        put("maxRetakes", maxRetakes)
    }
}
