package me.didit.sdk.features.face.flow

/**
 * The session's retake bookkeeping: one list for pose retakes, one for
 * quality retakes, each entry the check's details plus when it was
 * recorded.
 */
internal class CaptureRetakes {
    private val poseEntries = mutableListOf<Map<String, Any?>>()
    private val qualityEntries = mutableListOf<Map<String, Any?>>()

    /**
     * Returns a copy, and its size is the retakes that check has used so far.
     */
    val pose: List<Map<String, Any?>> get() = poseEntries.toList()

    val quality: List<Map<String, Any?>> get() = qualityEntries.toList()

    fun recordPose(check: CaptureCheck, at: Long) {
        // Adding "at" last overrides any "at" key in the details.
        poseEntries += check.toDetails() + ("at" to at)
    }

    fun recordQuality(check: CaptureCheck, at: Long) {
        qualityEntries += check.toDetails() + ("at" to at)
    }

    /** Starts the counts over. */
    fun reset() {
        poseEntries.clear()
        qualityEntries.clear()
    }
}
