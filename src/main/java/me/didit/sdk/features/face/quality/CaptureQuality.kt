package me.didit.sdk.features.face.quality

/**
 * The e3 quality result for one face capture. [toDetails] keeps a fixed key order.
 */
data class CaptureQuality(
    val score: Double,
    val line: Double,
    val flagged: Boolean,
    val ms: Long,
) {
    val model: String get() = MODEL

    /**
     * score + 0.0 turns -0.0 into 0.0, so negative zero is never reported.
     */
    fun toDetails(): Map<String, Any> = linkedMapOf(
        "model" to model,
        "score" to score + 0.0,
        "line" to line,
        "flagged" to flagged,
        "ms" to ms,
    )

    companion object {
        const val MODEL = "e3"
    }
}
