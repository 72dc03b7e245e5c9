package me.didit.sdk.core.ml

/**
 * Auto-capture limits for one document kind: how many in-position and good-quality frames are
 * needed, how far the box may move between frames (as a fraction of the frame size) over how
 * many frames, and how long (seconds) the document must be held still.
 */
data class DetectionConfig(
    val requiredPositionCount: Int,
    val requiredQualityCount: Int,
    val stabilityThreshold: Float,
    val stabilityWindowSize: Int,
    val minimumStableTime: Double,
) {
    companion object {
        val ID_CARD = DetectionConfig(
            requiredPositionCount = 5,
            requiredQualityCount = 3,
            stabilityThreshold = 0.03f,
            stabilityWindowSize = 5,
            minimumStableTime = 0.8,
        )

        /** Passports are larger and bend, so they get a looser motion limit and a longer hold. */
        val PASSPORT = DetectionConfig(
            requiredPositionCount = 5,
            requiredQualityCount = 3,
            stabilityThreshold = 0.04f,
            stabilityWindowSize = 5,
            minimumStableTime = 1.0,
        )
    }
}
